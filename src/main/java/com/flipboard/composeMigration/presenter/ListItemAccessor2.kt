package com.flipboard.composeMigration.presenter

/** Applies a function to the list item at a given index. */
class ListItemAccessor2(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Inferred Any? return; items[index] throws for indexes past the list.
     */
    fun getItem(index: Int) = transform.invoke(items[index])

    override fun invoke(index: Int): Any? = getItem(index)
}
