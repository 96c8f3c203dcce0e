package extensions

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** True when the list is non-null and has at least one element. */
fun <T> List<T>?.hasItems(): Boolean = !isNullOrEmpty()

/** Observes on the computation (worker) scheduler. */
fun <T : Any> Observable<T>.observeOnWorker(): Observable<T> = observeOn(Schedulers.computation())

/** Subscribes on the computation (worker) scheduler. */
fun <T : Any> Observable<T>.subscribeOnWorker(): Observable<T> = subscribeOn(Schedulers.computation())
