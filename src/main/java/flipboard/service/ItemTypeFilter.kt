/*
 * An RxJava predicate that keeps only IoEvents that are CacheEvent instances, including
 * subclasses, and drops every other event.
 */
package flipboard.service

import flipboard.io.CacheEvent
import flipboard.io.IoEvent
import io.reactivex.rxjava3.functions.Predicate

object ItemTypeFilter : Predicate<IoEvent> {
    private fun isTargetType(event: IoEvent): Boolean {
        return event is CacheEvent
    }

    override fun test(event: IoEvent): Boolean {
        return isTargetType(event)
    }
}
