package app.commentary

/**
 * The context item heading a commentary sheet, and whether it is a status post.
 */
class CommentaryHeader(private val contextItem: ContextItem, private val isStatus: Boolean) {
    fun getContextItem(): ContextItem = contextItem

    fun text(): String? = contextItem.text

    fun isStatus(): Boolean = isStatus
}
