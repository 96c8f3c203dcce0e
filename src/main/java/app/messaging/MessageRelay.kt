package app.messaging

import tl.b_2
import tl.e_2
import wk.l_2

/**
 * Base message relaying class.
 *
 * @param T actual message type.
 */
class MessageRelay<T : Any> {
    /**
     * send pushes into this same instance that stream returns.
     */
    private val subject: e_2<T> = b_2.V0<T>().T0()

    val stream: l_2<T>
        get() = subject

    /**
     * Sends a message to observers.
     * @param message message to send
     */
    fun send(message: T) {
        subject.b(message)
    }
}
