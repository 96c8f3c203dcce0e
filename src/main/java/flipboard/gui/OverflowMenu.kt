/*
 * Wraps a PopupMenu anchored to a view and stores one click lambda per added item. The menu's
 * click listener looks up the tapped item and runs its lambda.
 */
package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

class OverflowMenu(context: Context, anchor: View) {
    private val menu = PopupMenu(context, anchor)
    /**
     * Keyed by the MenuItem instances that add returns, which are the same ones the click listener
     * receives.
     */
    private val clickHandlers: MutableMap<MenuItem, () -> Unit> = mutableMapOf()

    init {
        menu.setOnMenuItemClickListener(::dispatchItemClick)
    }

    fun addItem(titleRes: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        menu.menu.add(titleRes).apply {
            isEnabled = enabled
            // The content description copies the resolved title, so accessibility reads the
            // visible text.
            MenuItemCompat.setContentDescription(this, title)
        }.also {
            clickHandlers[it] = clickHandler
        }
    }

    fun addTitledItem(title: String, clickHandler: () -> Unit) {
        menu.menu.add(title).also {
            MenuItemCompat.setContentDescription(it, it.title)
            clickHandlers[it] = clickHandler
        }
    }

    fun dismiss() {
        menu.dismiss()
    }

    /** Opens the menu at its anchor. */
    fun show() {
        menu.show()
    }

    /**
     * Returns true, meaning the click is handled, only when the item has a handler; other items
     * report false.
     */
    private fun dispatchItemClick(item: MenuItem): Boolean {
        clickHandlers[item]?.let {
            it.invoke()
            return true
        }
        return false
    }
}
