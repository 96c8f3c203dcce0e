package dk

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Runs the subscription, and so the work of the chain above, on the io scheduler.
 */
fun <T : Any> Observable<T>.inBackground(): Observable<T> = subscribeOn(Schedulers.io())
