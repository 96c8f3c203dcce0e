/*
 * Wraps an action so that invoke and run both call it once.
 */
package com.flipboard.composeMigration.presenter

/** Invokes the wrapped action. */
internal class RunAction(
    private val action: () -> Unit,
) : () -> Unit {
    fun run() = action.invoke()

    override fun invoke() {
        run()
    }
}
