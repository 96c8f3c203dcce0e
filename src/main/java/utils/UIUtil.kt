package utils

import android.content.Context
import android.content.res.Configuration

/** Small questions about how the UI is shown. */
object UIUtil {
    /** True while the app shows its night (dark) theme. */
    @JvmStatic
    fun isDarkMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
