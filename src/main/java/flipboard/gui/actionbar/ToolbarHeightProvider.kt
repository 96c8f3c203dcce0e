/*
 * Supplies the toolbar's height as a pixel dimension from the action-bar height resource.
 */
package flipboard.gui.actionbar

import res.R

private class ToolbarHeightProvider(private val toolbar: FLToolbar) : () -> Int {
    override operator fun invoke() = toolbar.resources.getDimensionPixelSize(R.dimen.fl_action_bar_height)
}
