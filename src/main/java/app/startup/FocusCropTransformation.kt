package app.startup

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.squareup.picasso.Transformation
import kotlin.math.max

/**
 * Focused cropping target transformation.
 * Finds a subsection of the image to be maintained during the cropping process.
 */
internal class FocusCropTransformation(
        private val width: Int,
        private val height: Int,
        private val focus: PointF
) : Transformation {

    /**
     * When the source is smaller than the target, the output keeps the target's aspect ratio at
     * the source's scale. For a 200x100 target and a 100x100 source, the scale is max(2, 1) = 2,
     * giving 100x50.
     */
    override fun transform(source: Bitmap): Bitmap {
        require(width != 0 && height != 0) { "width and height must be non-zero!" }

        val scaledWidth: Int
        val scaledHeight: Int
        if (source.width > width && source.height > height) {
            scaledWidth = width
            scaledHeight = height
        } else {
            val scale = max(width / source.width.toFloat(), height / source.height.toFloat())
            scaledWidth = (width / scale).toInt()
            scaledHeight = (height / scale).toInt()
        }

        val widthRatio = scaledWidth / source.width.toFloat()
        val heightRatio = scaledHeight / source.height.toFloat()

        if (scaledWidth <= 0 || scaledHeight <= 0) {
            CrashReporter.reportThrowable(IllegalStateException("Bad size in focused cropping"),
                    "Key: ${key()}, scaled size: ${scaledWidth}x${scaledHeight}. Source size: ${source.width}x${source.height}")
        }

        // Returns the source unchanged, without scaling, when the aspect ratios already match or
        // when the size is invalid (after reporting it).
        return if (widthRatio == heightRatio || scaledWidth <= 0 || scaledHeight <= 0) {
            source
        } else {
            // Bitmap.getConfig can return null; RGB_565 is used as the fallback.
            val config = source.config ?: Bitmap.Config.RGB_565
            val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, config)

            val scale: Float
            val dx: Float
            val dy: Float
            val topLeft: Float
            val drawWidth: Float
            val drawHeight: Float

            // For a 100x100 target, a 400x200 source and focus.x 0.5, the ratios are 0.25 and 0.5,
            // so the source is drawn 200 wide. The point is 100, giving an offset of 50 - 100 =
            // -50 and keeping the middle of the image.
            val ratio = max(widthRatio, heightRatio)
            if (widthRatio < heightRatio) {
                scale = ratio * source.width
                topLeft = cropOffsetX(scaledWidth, scale, focus.x * scale)
                dx = topLeft
                dy = 0f
                drawWidth = scale
                drawHeight = scaledHeight.toFloat()
            } else {
                scale = ratio * source.height
                topLeft = cropOffsetY(scaledHeight, scale, focus.y * scale)
                dx = 0f
                dy = topLeft
                drawWidth = scaledWidth.toFloat()
                drawHeight = scale
            }

            val targetRect = RectF(dx, dy, dx + drawWidth, dy + drawHeight)
            Canvas(bitmap).drawBitmap(source, null, targetRect, null)
            // Picasso requires the input to be recycled when a new bitmap is returned; the branch
            // that returns source must not recycle it.
            source.recycle()
            bitmap
        }
    }

    /**
     * Return the x-offset at which the scaled source is drawn so the focal point stays in the crop.
     * If the [point] is within half the [imageMeasurement] of the start, it's a left-aligned crop.
     * If [totalMeasurement]-[point] is within half the [imageMeasurement], it's
     * right-aligned.  Else we center along the [point].
     *
     * @param [imageMeasurement] The width of the cropped image.
     * @param [totalMeasurement] The width of the scaled source image.
     * @param [point] The focal x-position in the scaled source image.
     * @return The x-offset at which to draw the scaled source image.
     */
    private fun cropOffsetX(
            imageMeasurement: Int,
            totalMeasurement: Float,
            point: Float
    ): Float {
        return when {
            // imageMeasurement / 2 is integer division, so odd sizes round down.
            point <= (imageMeasurement / 2) -> 0f
            (totalMeasurement - point) <= (imageMeasurement / 2) -> imageMeasurement - totalMeasurement
            else -> (imageMeasurement / 2) - point
        }
    }

    /**
     * Same rule as cropOffsetX, applied to heights.
     */
    private fun cropOffsetY(imageMeasurement: Int, totalMeasurement: Float, point: Float): Float {
        return when {
            point <= (imageMeasurement / 2) -> 0f
            (totalMeasurement - point) <= (imageMeasurement / 2) -> imageMeasurement - totalMeasurement
            else -> (imageMeasurement / 2) - point
        }
    }

    /**
     * Returns a string that uniquely identifies this transformation.
     */
    override fun key(): String = "${width}x$height-focus-$focus"
}
