package app.rx

import io.reactivex.Observable
import io.reactivex.Observer

/**
 * Hands each observer to [subscribeObserver], then emits the value returned by [produce].
 */
abstract class ValueObservable<T : Any> : Observable<T>() {
    override fun subscribeActual(observer: Observer<in T>) {
        subscribeObserver(observer)
        // The observer is handed over before the value is produced. This method never calls
        // onComplete.
        observer.onNext(produce())
    }

    protected abstract fun subscribeObserver(observer: Observer<in T>)
    protected abstract fun produce(): T
}
