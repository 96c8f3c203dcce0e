/*
 * Turns an index into a key by passing items[index] to keySelector; an out-of-range index throws.
 */
package app.selecturl

public class ItemKeyLambda(
    private val keySelector: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    public fun itemKey(index: Int): Any? {
        return keySelector.invoke(items[index])
    }

    override fun invoke(index: Int): Any? = itemKey(index)
}
