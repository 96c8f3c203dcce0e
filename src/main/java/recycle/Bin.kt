package recycle

/**
 * A pool of reusable objects, kept in separate stacks per key. Each stack starts with room for
 * [initialCapacity] objects and holds at most [maxPerKey]; objects released beyond that are
 * dropped. Pooled objects that implement [Listener] are told when they enter and leave the pool.
 */
class Bin<K>(private val initialCapacity: Int, private val maxPerKey: Int) {

    interface Listener {
        fun onAddToBin(bin: Bin<*>)
        fun onRemoveFromBin(bin: Bin<*>)
    }

    private val pools = HashMap<K, ArrayList<Any>>()

    /**
     * Takes an object pooled under [key], or returns null when there is none.
     */
    @Synchronized
    fun <T> acquire(key: K, type: Class<T>): T? {
        val pool = pools[key] ?: return null
        if (pool.isEmpty()) {
            return null
        }
        val item = type.cast(pool.removeAt(pool.size - 1))
        (item as? Listener)?.onRemoveFromBin(this)
        return item
    }

    /**
     * Puts [item] back under [key]; returns false when that key's pool is full and the item was
     * dropped.
     */
    @Synchronized
    fun release(key: K, item: Any): Boolean {
        val pool = pools.getOrPut(key) { ArrayList(initialCapacity) }
        if (pool.size >= maxPerKey) {
            return false
        }
        pool.add(item)
        (item as? Listener)?.onAddToBin(this)
        return true
    }

    @Synchronized
    fun size(key: K): Int = pools[key]?.size ?: 0
}
