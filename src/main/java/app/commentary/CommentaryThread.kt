/*
 * Holds one loaded comment thread, its paging key, and how many replies are loaded under each
 * parent id.
 */
package app.commentary

import com.flipboard.data.models.Commentary

data class CommentaryThread(
    val pageKey: String? = null,
    val thread: List<Commentary> = emptyList(),
    val loadedChildCommentsCounts: MutableMap<String, Int> = mutableMapOf()
) {
    val commentIds: List<String> = thread.map { it.id }

    fun hasPageKey(): Boolean = pageKey != null
}
