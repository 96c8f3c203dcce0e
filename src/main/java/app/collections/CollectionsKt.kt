/*
 * Collection helpers that keep elements of a given runtime class in a new or given collection,
 * reverse a mutable list in place, and copy elements into a sorted TreeSet.
 */
package app.collections

import java.util.Collections
import java.util.SortedSet
import java.util.TreeSet

public fun <R> Iterable<*>.filterIsInstance(klass: Class<R>): List<R> {
    return filterIsInstanceTo(ArrayList<R>(), klass)
}

public fun <C : MutableCollection<in R>, R> Iterable<*>.filterIsInstanceTo(destination: C, klass: Class<R>): C {
    for (element in this) {
        // Class.isInstance returns false for null, so null elements are skipped.
        if (klass.isInstance(element)) {
            @Suppress("UNCHECKED_CAST")
            destination.add(element as R)
        }
    }
    return destination
}

public fun <T> MutableList<T>.reverse() {
    Collections.reverse(this)
}

public fun <T : Comparable<T>> Iterable<T>.toSortedSet(): SortedSet<T> {
    return toCollection(TreeSet<T>())
}
