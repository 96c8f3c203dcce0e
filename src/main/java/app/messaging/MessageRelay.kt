package app.messaging

import io.reactivex.rxjava3.subjects.PublishSubject as b_2
import io.reactivex.rxjava3.subjects.Subject as e_2
import io.reactivex.rxjava3.core.Observable as l_2

/**
 * Base message relaying class.
 *
 * @param T actual message type.
 */
class MessageRelay<T : Any> {
    /**
     * send pushes into this same instance that stream returns.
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

    /** Same as [send]. */
    fun post(message: T) = send(message)

    fun asObservable(): l_2<T> = stream

    /** Same as [stream]. */
    fun events(): l_2<T> = stream
}
