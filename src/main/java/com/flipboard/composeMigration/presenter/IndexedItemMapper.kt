/*
 * Applies transform to the item at an index; an out-of-range index throws.
 */
package com.flipboard.composeMigration.presenter

class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return transform(items[index])
    }
}
