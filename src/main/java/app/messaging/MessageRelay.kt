package app.messaging

import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.core.Observable

/**
 * Base message relaying class.
 *
 * @param T actual message type.
 */
class MessageRelay<T : Any> {
    /**
     * send pushes into this same instance that stream returns.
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

    /** Same as [send]. */
    fun post(message: T) = send(message)

    fun asObservable(): Observable<T> = stream

    /** Same as [stream]. */
    fun events(): Observable<T> = stream
}
