/*
 * A single shared callback that ignores its argument and always returns null.
 */
package com.flipboard.composeMigration.presenter

object NoOpVoidCallback : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
