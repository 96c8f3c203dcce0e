package flipboard.activities

import android.view.View
import android.view.ViewGroup
import ek.PageLifecycle

/**
 * Tells the views of a page that it came on screen or left it: every view in the tree that is a
 * [PageLifecycle] gets onPageVisibilityChanged.
 */
object PageVisibility {
    @JvmStatic
    fun update(view: View, visible: Boolean) {
        if (view is PageLifecycle) {
            view.onPageVisibilityChanged(visible)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                update(view.getChildAt(i), visible)
            }
        }
    }
}
