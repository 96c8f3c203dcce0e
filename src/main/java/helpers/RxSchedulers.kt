package helpers

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Subscribes upstream on the IO (background) scheduler.
 */
fun <T : Any> Observable<T>.subscribeOnBackground(): Observable<T> = subscribeOn(Schedulers.io())
