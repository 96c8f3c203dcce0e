/*
 * Decides whether the thanks feature appears. It needs the config flag and a default locale
 * sharing US English's language. Unless config allows every device, the device model must also be
 * on the thanks service's whitelist. isAllThanksAccount checks whether the current user's thanks
 * account has subscription level "all".
 */
package app.startup

import android.os.Build
import flipboard.model.ConfigService
import flipboard.service.Account
import flipboard.service.ConfigManager
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FlipboardManager
import java.util.Locale

object ThanksGate {
    private val thanksAccount: Account?
        get() = FlipboardManager.instance.currentUser.getAccount("thanks")

    @JvmStatic
    fun shouldShowThanks(): Boolean {
        if (!ConfigManager.config.showThanks ||
                Locale.getDefault().language != Locale.US.language) { return false }

        if (!ConfigManager.config.showThanksForNonSamsungDevices) {
            val thanksService: ConfigService? = ConfigServiceRegistry.servicesById["thanks"]
            // A missing thanks service or whitelist counts as not whitelisted, so the check
            // returns false.
            if (!(thanksService?.whitelistedDeviceNames?.contains(Build.MODEL) ?: false)) { return false }
        }

        return true
    }

    val isAllThanksAccount: Boolean
        get() {
            return thanksAccount?.subscriptionLevel == "all"
        }
}
