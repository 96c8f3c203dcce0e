/*
 * Turns an index into a type by passing items[index] to typeSelector; an out-of-range index
 * throws.
 */
package app.selecturl

public class ItemTypeLambda(
    private val typeSelector: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    public fun itemType(index: Int): Any? {
        return typeSelector.invoke(items[index])
    }

    override fun invoke(index: Int): Any? = itemType(index)
}
