package com.flipboard.composeMigration.presenter

import androidx.compose.ui.focus.FocusManager

/** Clears focus and then runs the requested action. */
internal class DismissAndRun(
    private val focusManager: FocusManager,
    private val onRun: () -> Unit,
) : () -> Unit {
    /**
     * Focus is cleared before the action runs, so the action sees no focused element.
     */
    fun run() {
        focusManager.clearFocus()
        onRun.invoke()
    }

    override fun invoke() {
        run()
    }
}
