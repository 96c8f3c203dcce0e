package flipboard.gui

import android.content.Context
import androidx.core.content.ContextCompat

/** Resource values read on first use (a view's resources may not be ready at construction). */
object LazyResources {
    @JvmStatic
    fun lazyDimension(context: Context, dimenRes: Int): Lazy<Int> = lazy { context.resources.getDimensionPixelSize(dimenRes) }

    @JvmStatic
    fun lazyColor(context: Context, colorRes: Int): Lazy<Int> = lazy { ContextCompat.getColor(context, colorRes) }
}
