package app.messaging

import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.core.Observable

/**
 * Base message relaying class.
 *
 * @param T actual message type.
 */
class TypedMessageRelay<T : TypedMessageRelay.TypedMessage<M>, M : Enum<*>> {

    /**
     * Typed message for separating different message types.
     *
     * @param M type of the message, an enumeration
     */
    abstract class TypedMessage<out M : Enum<*>>(message: M) {
        /**
         * Fixed at construction, so observers can tell message kinds apart by this enum value.
         */
        val msg: M = message
    }

    /**
     * send pushes into this same instance that stream returns, so all message kinds share one
     * stream.
     */
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    val stream: Observable<T>
        get() = subject

    /**
     * Sends a message to observers.
     * @param message message to send
     */
    fun send(message: T) {
        subject.onNext(message)
    }

}
