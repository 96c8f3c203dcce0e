package lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

/**
 * The lifecycle steps of an activity or fragment, as published by [lifecycleEvents].
 */
enum class LifecycleEvent {
    CREATE, START, RESUME, PAUSE, STOP, DESTROY
}

/**
 * Emits the owner's lifecycle steps from subscription on; the observer is removed on dispose.
 */
fun LifecycleOwner.lifecycleEvents(): Observable<LifecycleEvent> = Observable.create<LifecycleEvent> { emitter ->
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_CREATE -> LifecycleEvent.CREATE
            Lifecycle.Event.ON_START -> LifecycleEvent.START
            Lifecycle.Event.ON_RESUME -> LifecycleEvent.RESUME
            Lifecycle.Event.ON_PAUSE -> LifecycleEvent.PAUSE
            Lifecycle.Event.ON_STOP -> LifecycleEvent.STOP
            Lifecycle.Event.ON_DESTROY -> LifecycleEvent.DESTROY
            else -> null
        }?.let { emitter.onNext(it) }
    }
    lifecycle.addObserver(observer)
    emitter.setCancellable { lifecycle.removeObserver(observer) }
}.subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread())
