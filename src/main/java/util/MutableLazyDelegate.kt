package util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Like [lazy], but the property can also be set: the value is made by [initializer] on the first
 * read that finds none, and a set value replaces it. Reads and writes are synchronized on the
 * delegate, so the initializer runs at most once per unset value.
 */
class MutableLazyDelegate<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private var initialized = false
    private var value: T? = null

    @Synchronized
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    @Synchronized
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
