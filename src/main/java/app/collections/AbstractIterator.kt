/*
 * Lazily produces elements: hasNext asks the subclass's computeNext for one element only when none
 * is buffered, and next returns the buffered value and resets the state so that the following call
 * computes again. Subclasses report each result through setNext or done.
 */
package app.collections

public abstract class AbstractIterator<T> (): Iterator<T> {
    private var state: State = State.NotReady
    private var value: T? = null

    override fun hasNext(): Boolean {
        val me = this
        require(me.state != State.Failed)
        return when {
            (me.state == State.Done) -> false
            (me.state == State.Ready) -> true
            else -> me.tryToComputeNext()
        }
    }

    override fun next(): T {
        val me = this
        if (!me.hasNext()) {
            throw NoSuchElementException()
        }

        me.state = State.NotReady
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    // provides the next element through setNext(), or calls done() when there is none
    protected abstract fun computeNext(): Unit

    protected fun setNext(value: T) {
        this.value = value
        state = State.Ready
    }

    protected fun done() {
        state = State.Done
    }

    private fun tryToComputeNext(): Boolean {
        // The state is set to Failed before computing, so if computeNext throws, every later
        // hasNext call fails its require check.
        state = State.Failed
        computeNext()
        return state == State.Ready
    }

}
