/*
 * Reports screen sizes and converts between dp and pixels; width and header height read the
 * app-wide resources held by FlipboardManager, while the other methods use the given context's
 * display metrics.
 */
package extensions

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * Screen sizes and dp/px conversions.
 */
object DisplayUtils {
    private val displayMetrics
        get() = FlipboardManager.instance.appResources.displayMetrics

    @JvmStatic
    fun getScreenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /** The height of the standard (56dp) header bar, in px. */
    @JvmStatic
    fun getHeaderHeight(): Int = (56 * displayMetrics.density + 0.5f).toInt()

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at density
     * 2.625 gives 26.25 + 0.5, which truncates to 26.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density + 0.5f).toInt()
}
