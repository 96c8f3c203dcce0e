package app.util

/** Adds [item] unless it is null. */
fun <T> MutableCollection<T>.addIfNotNull(item: T?) {
    if (item != null) add(item)
}
