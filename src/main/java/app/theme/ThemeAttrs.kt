package app.theme

import android.content.Context
import android.util.TypedValue

/** The boolean the current theme sets for [attr], or [default] when the theme does not set it. */
fun Context.getThemeBoolean(attr: Int, default: Boolean): Boolean {
    val value = TypedValue()
    return if (theme.resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
        value.data != 0
    } else {
        default
    }
}
