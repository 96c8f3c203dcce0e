package com.flipboard.composeMigration.presenter

/** Applies a function to the list item at a given index. */
class ListItemAccessor(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; null items still reach transform unchanged.
     */
    fun getItem(index: Int): Any? = transform.invoke(items[index])

    override fun invoke(index: Int): Any? = getItem(index)
}
