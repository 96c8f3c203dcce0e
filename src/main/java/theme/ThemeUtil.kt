package theme

import android.content.Context

/** Colours of the current theme. */
object ThemeUtil {
    /** The colour [id] names: a theme attribute's colour, or a colour resource. */
    @JvmStatic
    fun getThemeColor(context: Context, id: Int): Int = util.resolveColor(context, id)
}
