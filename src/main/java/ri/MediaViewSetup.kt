package ri

import flipboard.gui.FLMediaView

/** Readies an image view for showing an ad's image. */
object MediaViewSetup {
    /** Creates the media view's image view now (on the main thread), so an image can be set at once. */
    @JvmStatic
    fun setup(mediaView: FLMediaView, forAd: Boolean) {
        mediaView.getOrCreateImageView()
    }
}
