package app.startup

import android.graphics.PointF
import flipboard.model.Image

/**
 * Maps Image fields onto SelectionInfo: getIndex gives the original height and getCount the
 * original width.
 */
class ImageSource constructor(private val image: Image) : SelectionInfo() {
    /**
     * These fields are read once at construction; only substring asks image on each call.
     */
    private val largestUrl = image.largestAvailableUrl
    private val originalWidth = image.original_width
    private val originalHeight = image.original_height
    private val dominantColors = image.dominantColors
    override val point: PointF? = image.focus
    private val still = image.isStill

    override fun substring(pixelWidth: Int, pixelHeight: Int): String? = image.getBestFitUrl(pixelWidth, pixelHeight)

    override fun getText(): String? = largestUrl
    override fun getIndex(): Int = originalHeight
    override fun getCount(): Int = originalWidth
    override fun getOffsets(): IntArray? = dominantColors
    override fun isVisible(): Boolean = still
}
