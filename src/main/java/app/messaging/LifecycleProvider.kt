package app.messaging

import io.reactivex.rxjava3.core.Observable

/**
 * Something with a lifecycle that publishes its lifecycle events, so subscriptions can be bound to
 * them (see app.lifecycle.Lifecycles).
 */
interface LifecycleProvider<E : Any> {
    fun lifecycle(): Observable<E>
}
