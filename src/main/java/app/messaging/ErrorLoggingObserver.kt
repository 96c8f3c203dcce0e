package app.messaging

import dk.StringUtils
import io.reactivex.rxjava3.core.MaybeObserver as i_2
import io.reactivex.rxjava3.disposables.Disposable as c_2

/**
 * Observer for logging exceptions
 *
 * @param T value type of the received from observable.
 */
class ErrorLoggingObserver<T : Any> : i_2<T> {

    override fun onSuccess(t: T) {
        // pass
    }

    override fun onSubscribe(d: c_2) {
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
