package video

import android.content.Context

object ScreenUtils {
    /** The display's density (pixels per dp). */
    @JvmStatic
    fun density(context: Context): Float = context.resources.displayMetrics.density
}
