package tracking

import android.view.View
import java.util.WeakHashMap

/**
 * Keeps which item views are on screen, as the lists holding them report it, and tells the
 * listeners registered for a view when that changes. Main thread only.
 */
object ViewVisibilityTracker {
    private val visibility = WeakHashMap<View, Boolean>()
    private val listeners = WeakHashMap<View, MutableList<(Boolean) -> Unit>>()

    @JvmStatic
    fun onVisibilityChanged(view: View, visible: Boolean) {
        visibility[view] = visible
        listeners[view]?.toList()?.forEach { it(visible) }
    }

    @JvmStatic
    fun isVisible(view: View): Boolean = visibility[view] ?: false

    @JvmStatic
    fun addListener(view: View, listener: (Boolean) -> Unit) {
        listeners.getOrPut(view) { mutableListOf() }.add(listener)
    }

    @JvmStatic
    fun removeListener(view: View, listener: (Boolean) -> Unit) {
        listeners[view]?.remove(listener)
    }
}
