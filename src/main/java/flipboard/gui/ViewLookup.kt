/*
 * Finds a view by ID in a view's own hierarchy, for bindView delegates.
 */
package flipboard.gui

import android.view.View

internal object ViewLookup : (View, Int) -> View? {
    private fun findView(view: View, id: Int): View? = view.findViewById<View>(id)

    override fun invoke(p1: View, p2: Int) = findView(p1, p2)
}
