/*
 * Singleton read-only empty map that reports size zero, no keys and no values, and that equals any
 * other empty map.
 */
package app.collections

import java.io.Serializable

internal object EmptyMap : Map<Any?, Nothing>, Serializable {
    /**
     * Deserialization resolves to the singleton, so a deserialized instance stays identical to
     * EmptyMap.
     */
    private fun readResolve(): Any {
       return EmptyMap
    }

    override fun isEmpty() = true
    override fun containsKey(key: Any?): Boolean = false
    override fun containsValue(value: Nothing): Boolean = false
    override fun get(key: Any?): Nothing? = null

    override val size: Int get() = 0
    override val entries: Set<Map.Entry<Any?, Nothing>> get() = emptySet()
    override val keys: Set<Any?> get() = emptySet()
    override val values: Collection<Nothing> get() = emptyList()

    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()
    /**
     * Zero matches the hash of a map with no entries, so equality with other empty maps stays
     * consistent.
     */
    override fun hashCode(): Int = 0

    override fun toString(): String = "{}"
}
