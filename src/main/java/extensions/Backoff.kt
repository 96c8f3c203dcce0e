package extensions

import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

/** Retries a failing [source] up to 3 times, waiting 1 s, 2 s, then 4 s before each try; the 4th error goes through. */
fun <T : Any> backoff(source: Observable<T>): Observable<T> =
    source.retryWhen { errors ->
        errors.zipWith(Observable.range(0, 4)) { error, attempt -> if (attempt == 3) throw error else attempt }
            .flatMap { attempt -> Observable.timer(1L shl attempt, TimeUnit.SECONDS) }
    }
