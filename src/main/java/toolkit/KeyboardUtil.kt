package toolkit

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Shows and hides the soft keyboard of a screen. */
object KeyboardUtil {
    /** Hides the keyboard of [activity]'s focused view (or its window when nothing has focus). */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        val view = activity.currentFocus ?: activity.window.decorView
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Gives [view] the focus and shows the keyboard for it; [flags] go to InputMethodManager.showSoftInput. */
    @JvmStatic
    fun showKeyboard(activity: Activity, view: View, flags: Int) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        view.requestFocus()
        imm.showSoftInput(view, flags)
    }

    /** The height of the display in pixels. */
    @JvmStatic
    fun getDisplayHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
