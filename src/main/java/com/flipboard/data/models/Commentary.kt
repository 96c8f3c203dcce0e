package com.flipboard.data.models

/**
 * One comment (or like or flip) on an item. [parentId] is null for a root comment; [replies] holds
 * the nested replies as the server sends them, before the thread is flattened.
 */
data class Commentary(
    val id: String,
    var parentId: String? = null,
    val type: String? = null,
    val text: String? = null,
    val socialId: String? = null,
    val sourceId: String? = null,
    val service: String? = null,
    val authorId: String? = null,
    val authorUsername: String? = null,
    val authorDisplayName: String? = null,
    val authorImage: ValidImage? = null,
    val dateCreated: Long? = null,
    val canDelete: Boolean = false,
    val isHidden: Boolean? = null,
    val sectionLinks: List<ValidSectionLink>? = null,
    val replies: List<Commentary>? = null,
    val authorDescription: String? = null,
) {
    val userId: String?
        get() = authorId

    val userName: String?
        get() = authorUsername

    val authorName: String?
        get() = authorDisplayName

    val timestamp: Long?
        get() = dateCreated

    val isReply: Boolean
        get() = parentId != null

    companion object {
        /**
         * Threads are shown two levels deep: every reply is hung on the root comment of its chain.
         * A reply whose parent is not in the list keeps its parentId. Order is kept.
         */
        fun normalizeThread(thread: List<Commentary>): List<Commentary> {
            val byId = thread.associateBy { it.id }
            thread.forEach { comment ->
                var rootId = comment.parentId ?: return@forEach
                val seen = mutableSetOf(comment.id)
                while (true) {
                    val parent = byId[rootId] ?: break
                    val next = parent.parentId ?: break
                    if (!seen.add(parent.id)) break
                    rootId = next
                }
                comment.parentId = rootId
            }
            return thread
        }
    }
}
