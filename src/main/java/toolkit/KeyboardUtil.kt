package toolkit

import android.app.Activity
import android.content.res.Resources
import android.view.View
import dk.StringUtils

/** Shows and hides the soft keyboard of a screen. */
object KeyboardUtil {
    /** Hides the keyboard of [activity]'s focused view (or its window when nothing has focus). */
    @JvmStatic
    fun hideKeyboard(activity: Activity) = StringUtils.hideKeyboard(activity)

    /** Gives [view] the focus and shows the keyboard for it; [flags] go to InputMethodManager.showSoftInput. */
    @JvmStatic
    fun showKeyboard(activity: Activity, view: View, flags: Int) = StringUtils.showSoftKeyboard(activity, view, flags)

    /** The height of the display in pixels. */
    @JvmStatic
    fun getDisplayHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
