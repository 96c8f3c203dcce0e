/*
 * Finds a view by ID within an activity, returning null when absent, for bindActivityView
 * delegates.
 */
package flipboard.gui

import android.app.Activity
import android.view.View

internal object ActivityLookup : (Activity, Int) -> View? {
    private fun findView(activity: Activity, id: Int): View? = activity.findViewById<View>(id)

    override fun invoke(p1: Activity, p2: Int) = findView(p1, p2)
}
