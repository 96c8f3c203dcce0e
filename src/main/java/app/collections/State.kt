/*
 * Lists the four states that AbstractIterator moves through while computing elements.
 */
package app.collections

internal enum class State {
    Ready,
    NotReady,
    Done,
    Failed
}
