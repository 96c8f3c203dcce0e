/*
 * Collection base whose size is recomputed by computeSize on every read.
 */
package app.collections

import java.util.AbstractCollection

public abstract class AbstractSizedCollection<E>: AbstractCollection<E>() {

    abstract fun computeSize(): Int

    final override val size: Int get() = computeSize()

}
