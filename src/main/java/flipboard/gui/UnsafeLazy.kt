/*
 * Property delegate that runs the initializer with the owner and property on first read, caches
 * the result and returns it afterwards, without any locking.
 */
package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class UnsafeLazy<in T, out V>(
    private val initializer: (T, KProperty<*>) -> V
) : ReadOnlyProperty<T, V> {
    /**
     * A private sentinel, so a null result from the initializer is still cached.
     */
    private var value: Any? = UninitializedValue

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == UninitializedValue) {
            value = initializer(thisRef, property)
        }

        @Suppress("UNCHECKED_CAST")
        return value as V
    }

    private object UninitializedValue
}
