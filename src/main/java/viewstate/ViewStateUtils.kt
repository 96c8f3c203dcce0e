package viewstate

import android.view.View
import android.view.ViewGroup
import activation.ActivatableView
import activepage.ActivePageListener

/** Passes the active state down a view tree. */
object ViewStateUtils {
    /**
     * Sets [active] on [view] when it is an [ActivatableView] (or, as user visibility, an
     * [ActivePageListener]), otherwise on its descendants that are. A null view is ignored.
     */
    @JvmStatic
    fun setActiveState(view: View?, active: Boolean) {
        when (view) {
            null -> return
            is ActivatableView -> view.applyActiveState(active)
            is ActivePageListener -> view.setUserVisible(active)
            is ViewGroup -> for (i in 0 until view.childCount) setActiveState(view.getChildAt(i), active)
        }
    }
}
