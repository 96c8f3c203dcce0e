package com.flipboard.composeMigration.presenter

/** Applies a function to the list item at a given index. */
class LikesListItemAccessor(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Indexes items directly, so an index beyond its size throws.
     */
    fun getItem(index: Int): Any? = transform.invoke(items[index])

    override fun invoke(index: Int): Any? = getItem(index)
}
