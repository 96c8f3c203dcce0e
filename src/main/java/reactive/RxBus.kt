package reactive

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * App-wide events. The last event is kept, so [Event.Ready] (posted once FlipboardManager is set
 * up) also reaches subscribers that come later.
 */
object RxBus {
    sealed class Event {
        object Ready : Event()
    }

    private val events = BehaviorSubject.create<Event>()

    @JvmStatic
    fun post(event: Event) {
        events.onNext(event)
    }

    @JvmStatic
    fun observe(): Observable<Event> = events.hide()
}
