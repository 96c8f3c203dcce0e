/*
 * Map base whose entries, keys, size and values are each recomputed on every read through the
 * matching abstract compute method.
 */
package app.collections

import java.util.AbstractMap

public abstract class AbstractSizedMap<K,V>: AbstractMap<K,V>() {

    abstract fun computeEntries(): MutableSet<MutableMap.MutableEntry<K, V>>

    abstract fun computeKeys(): Set<Any?>

    abstract fun computeSize(): Int

    abstract fun computeValues(): Collection<Any?>

    final override val entries: MutableSet<MutableMap.MutableEntry<K, V>> get() = computeEntries()
    @Suppress("UNCHECKED_CAST")
    final override val keys: MutableSet<K> get() = computeKeys() as MutableSet<K>
    final override val size: Int get() = computeSize()
    @Suppress("UNCHECKED_CAST")
    final override val values: MutableCollection<V> get() = computeValues() as MutableCollection<V>

}
