package app.messaging

import dk.StringUtils
import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Observer for logging exceptions
 *
 * @param T value type of the received from observable.
 */
class ErrorLoggingObserver<T : Any> : MaybeObserver<T> {

    override fun onSuccess(t: T) {
        // pass
    }

    override fun onSubscribe(d: Disposable) {
        // pass
    }

    override fun onComplete() {
        // pass
    }

    /**
     * Errors are otherwise swallowed; the stack trace prints only when StringUtils.debug is set.
     */
    override fun onError(e: Throwable) {
        if (StringUtils.debug) {
            e.printStackTrace()
        }
    }
}
