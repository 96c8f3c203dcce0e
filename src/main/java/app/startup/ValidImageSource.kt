/*
 * Adapts a ValidImage to SelectionInfo. Fields copied from the image at construction are exposed
 * under the parent's member names, and substring produces a scaled image URL.
 */
package app.startup

import android.graphics.PointF
import com.flipboard.data.models.ValidImage
import dk.StringUtils

class ValidImageSource(private val image: ValidImage) : SelectionInfo() {
    private val url: String = image.url
    private val width: Int = image.width
    private val height: Int = image.height
    private val colors: IntArray? = image.colors
    private val focalPoint: PointF? = image.focalPoint
    private val animated = image.animated

    /**
     * Passes the requested width and height together with the x and y dpi from
     * StringUtils.displayMetrics.
     */
    override fun substring(width: Int, height: Int): String {
        return image.getScaledUrl(width, height, StringUtils.displayMetrics.xdpi, StringUtils.displayMetrics.ydpi)
    }

    override val offsets: IntArray? get() {
        return colors
    }

    override val point: PointF? get() {
        return focalPoint
    }

    override val text: String? get() {
        return url
    }

    /**
     * In this mapping, index returns the image height and count returns its width.
     */
    override val index: Int get() {
        return height
    }

    override val count: Int get() {
        return width
    }

    override val isVisible: Boolean get() {
        return animated
    }
}
