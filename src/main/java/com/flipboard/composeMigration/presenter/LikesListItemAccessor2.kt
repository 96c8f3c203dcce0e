package com.flipboard.composeMigration.presenter

/** Applies a function to the list item at a given index. */
class LikesListItemAccessor2(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The return type is inferred as Any?, matching invoke; out-of-range indexes throw.
     */
    fun getItem(index: Int) = transform.invoke(items[index])

    override fun invoke(index: Int): Any? = getItem(index)
}
