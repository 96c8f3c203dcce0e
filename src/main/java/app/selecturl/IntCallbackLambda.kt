/*
 * Adapts a no-argument callback to an (Int) -> Unit, discarding the index.
 */
package app.selecturl

internal class IntCallbackLambda(val callback: () -> Unit) : (Int) -> Unit {
    fun runCallback(index: Int) = callback()

    override fun invoke(index: Int) = runCallback(index)
}
