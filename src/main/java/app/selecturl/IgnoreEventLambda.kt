/*
 * Supplies a (MentionTarget) -> Unit that does nothing, for callers that must pass a handler.
 */
package app.selecturl

import app.feed.item.MentionTarget

internal object IgnoreEventLambda : (MentionTarget) -> Unit {
    // Intentionally ignores the event.
    fun handle(target: MentionTarget) {
    }

    override fun invoke(target: MentionTarget) = handle(target)
}
