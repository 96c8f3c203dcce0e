package utils

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

object DialogUtils {
    /** Sets the builder's title from a string resource and returns the builder. */
    @JvmStatic
    fun <T : AlertDialog.Builder> setTitleRes(builder: T, @StringRes titleRes: Int): T {
        builder.setTitle(titleRes)
        return builder
    }
}
