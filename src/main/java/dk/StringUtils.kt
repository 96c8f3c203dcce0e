package dk

import android.content.Context
import android.util.TypedValue

/**
 * Shared view and text helpers (also imported as util/common/helpers/... StringUtils).
 */
object StringUtils {
    /**
     * Debug mode switch: when set, swallowed errors print their stack traces. Off unless the app
     * turns it on.
     */
    @JvmField
    var debug: Boolean = false

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = dpToPx(context, dp)
}
