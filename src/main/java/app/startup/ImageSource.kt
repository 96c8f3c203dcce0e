/*
 * Adapts an Image to SelectionInfo, copying its fields once at construction. The overrides map as
 * follows: text is the largest available URL, index the original height, count the original width,
 * offsets the dominant colors, point the focus and isVisible the still flag. substring delegates
 * to the image's best-fit URL for the given pixel size.
 */
package app.startup

import android.graphics.PointF
import flipboard.model.Image

class ImageSource constructor(private val image: Image) : SelectionInfo() {
    private val largestUrl = image.largestAvailableUrl
    private val originalWidth = image.original_width
    private val originalHeight = image.original_height
    private val dominantColors = image.dominantColors
    override val point: PointF? = image.getFocus()
    private val still = image.isStill

    override fun substring(pixelWidth: Int, pixelHeight: Int): String? = image.getBestFitUrl(pixelWidth, pixelHeight)

    override val text: String? get() = largestUrl
    override val index: Int get() = originalHeight
    override val count: Int get() = originalWidth
    override val offsets: IntArray? get() = dominantColors
    override val isVisible: Boolean get() = still
}
