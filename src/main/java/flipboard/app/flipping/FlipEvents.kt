package flipboard.app.flipping

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The app-wide stream of page flips: the flipping views post when a flip starts and ends, and views
 * that animate by themselves (panning backgrounds, videos) listen to pause meanwhile.
 */
object FlipEvents {

    enum class Message { FLIP_STARTED, FLIP_FINISHED }

    class FlipEvent(val message: Message)

    private val subject = PublishSubject.create<FlipEvent>().toSerialized()

    @JvmStatic
    fun events(): Observable<FlipEvent> = subject

    @JvmStatic
    fun post(message: Message) {
        subject.onNext(FlipEvent(message))
    }
}
