package app.messaging

import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * Observer that ignores every event; subclasses override only what they care about (often
 * onError, to log a failure).
 */
open class NoOpConsumer<T : Any> : DisposableObserver<T>() {
    override fun onNext(t: T) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
