package app.messaging

import io.reactivex.rxjava3.observers.DisposableCompletableObserver

/** Completable observer that ignores completion and the error. */
open class NoOpCompletableObserver : DisposableCompletableObserver() {
    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
    }
}
