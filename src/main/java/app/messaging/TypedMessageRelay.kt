package app.messaging

import io.reactivex.rxjava3.subjects.PublishSubject as b_2
import io.reactivex.rxjava3.subjects.Subject as e_2
import io.reactivex.rxjava3.core.Observable as l_2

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
    private val subject: e_2<T> = b_2.create<T>().toSerialized()

    val stream: l_2<T>
        get() = subject

    /**
     * Sends a message to observers.
     * @param message message to send
     */
    fun send(message: T) {
        subject.onNext(message)
    }

}
