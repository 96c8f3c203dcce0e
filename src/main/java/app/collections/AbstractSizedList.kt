/*
 * List base whose size is recomputed on every read; subclasses must also implement removeAt.
 */
package app.collections

import java.util.AbstractList

public abstract class AbstractSizedList<E>: AbstractList<E>() {

    abstract fun computeSize(): Int

    final override val size: Int get() = computeSize()

    abstract override fun removeAt(index: Int): E

}
