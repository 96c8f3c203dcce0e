package util

import flipboard.service.FlipboardManager

/** Questions about the signed-in account. */
object AccountHelper {
    /** True while the user reads without a Flipboard account (signed out). */
    @JvmStatic
    fun isAnonymousUser(): Boolean = FlipboardManager.instance.currentUser.isLoggedOut
}
