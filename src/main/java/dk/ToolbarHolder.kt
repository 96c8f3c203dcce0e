package dk

import androidx.appcompat.widget.Toolbar

/**
 * A pool of detached header toolbars, handed from destroyed section pages to new ones so they
 * aren't inflated again. Holds at most [capacity]; further toolbars are dropped.
 */
class ToolbarHolder(private val capacity: Int) {
    val toolbars: MutableList<Toolbar> = ArrayList(capacity)

    fun add(toolbar: Toolbar) {
        if (toolbars.size < capacity) {
            toolbars.add(toolbar)
        }
    }
}
