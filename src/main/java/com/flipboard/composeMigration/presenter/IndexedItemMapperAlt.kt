/*
 * Maps an index to the transformed item at that position; invalid indices throw.
 */
package com.flipboard.composeMigration.presenter

class IndexedItemMapperAlt(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return transform(items[index])
    }
}
