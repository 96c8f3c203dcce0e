package app.startup

import app.feed.item.Item2
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.service.ConfigManager

object ImageFitChecker {

    /**
     * Decides if an image can be shown full bleed
     *
     * Checks if the image is large enough, and if its aspect ratio is close to the view's
     *
     * @param item The item to check if the image is really valid for this item. Used for NSFW check.
     * @param image The image to check for fullbleed fitness
     * @param pixelWidth The image view width display size in pixels.
     * @param pixelHeight The image view height display size in pixels.
     */
    fun isFullBleedCandidate(item: Item2<FeedItem>, image: ValidImage?, pixelWidth: Int, pixelHeight: Int): Boolean {
        // Any positive nsfw value disqualifies the item.
        if (item.body.nsfw > 0) {
            return false
        }

        if (image == null) {
            return false
        }

        if (!image.hasSize()) {
            return false
        }

        // Allows up to 2.5x upscaling: a 400px-wide image fits views up to 1000px wide.
        if (image.width * 2.5f < pixelWidth) {
            // the image needs to be reasonably wide to show
            return false
        }

        if (image.height * 2.5f < pixelHeight) {
            // tile needs to be reasonable tall to show
            return false
        }

        val imageRatio = image.aspectRatio
        // toFloat avoids integer division: 1080 / 1920 gives 0.5625, not 0. A zero height gives
        // infinity, which fails the check below.
        val positionRatio = pixelWidth / pixelHeight.toFloat()

        // don't allow much rescaling
        if (Math.abs(imageRatio - positionRatio) >= ConfigManager.getConfig().imageMaxFullBleedRatioDifference) {
            return false
        }

        return true
    }
}
