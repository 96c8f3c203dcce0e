package util

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.reactivex.rxjava3.core.Observable

/**
 * Whether the app has a started activity, read from the process lifecycle, and the moves between
 * foreground and background as events.
 */
object ForegroundState {

    sealed class Event {
        object Foreground : Event()
        object Background : Event()
    }

    @JvmStatic
    val isInForeground: Boolean
        get() = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /**
     * Emits Foreground when the app's first activity starts and Background when its last one
     * stops, from subscription on; the observer is removed on dispose.
     */
    @JvmStatic
    fun events(): Observable<Event> = Observable.create<Event> { emitter ->
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> emitter.onNext(Event.Foreground)
                Lifecycle.Event.ON_STOP -> emitter.onNext(Event.Background)
                else -> {}
            }
        }
        // Lifecycle observers may only be added and removed on the main thread.
        val main = Handler(Looper.getMainLooper())
        main.post { ProcessLifecycleOwner.get().lifecycle.addObserver(observer) }
        emitter.setCancellable { main.post { ProcessLifecycleOwner.get().lifecycle.removeObserver(observer) } }
    }

    @JvmStatic
    val events: Observable<Event>
        get() = events()
}
