package app.messaging

import io.reactivex.rxjava3.observers.DisposableSingleObserver

/** Single observer that ignores the result and the error. */
open class NoOpObserver<T : Any> : DisposableSingleObserver<T>() {
    override fun onSuccess(t: T) {
    }

    override fun onError(e: Throwable) {
    }
}
