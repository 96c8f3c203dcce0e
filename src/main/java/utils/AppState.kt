package utils

import flipboard.service.FlipboardManager

object AppState {
    /** Magazines (and the video autoplay that goes with them) are off on TV devices. */
    @JvmStatic
    fun isMagazineEnabled(): Boolean = !FlipboardManager.instance.isTvDevice
}
