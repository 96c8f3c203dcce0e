package imaging

import kotlin.math.abs

object ImageSizeUtils {
    /**
     * Whether an image of [imageWidth] x [imageHeight] pixels, scaled by [scale], covers an area of
     * [areaWidth] x [areaHeight] with no more than [tolerancePx] cut off or missing on either axis.
     */
    @JvmStatic
    fun isWithinTolerance(imageWidth: Int, imageHeight: Int, areaWidth: Int, areaHeight: Int, scale: Float, tolerancePx: Int): Boolean {
        return abs(imageWidth * scale - areaWidth) <= tolerancePx && abs(imageHeight * scale - areaHeight) <= tolerancePx
    }
}
