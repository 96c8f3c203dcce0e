/*
 * Adapts a stored no-argument action into a Function0 that runs it on each call.
 */
package com.flipboard.composeMigration.presenter

internal class ActionRunner(private val action: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        action()
    }
}
