package app.messaging

import io.reactivex.rxjava3.functions.Function

/** Passes a list on as the iterable of its elements (for flatMapIterable). */
class ListCollector<T : Any> : Function<List<T>, Iterable<T>> {
    override fun apply(list: List<T>): Iterable<T> = list
}
