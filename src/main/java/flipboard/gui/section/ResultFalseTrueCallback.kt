/*
 * Ignores the clicked holder and always reports false, true, like FlagSecondCallback given true.
 */
package flipboard.gui.section

import app.startup.ActionListItemHolder

class ResultFalseTrueCallback(private val onResult: (Boolean, Boolean) -> Unit) : (ActionListItemHolder) -> Unit {
    override fun invoke(it: ActionListItemHolder) {
        onResult(false, true)
    }
}
