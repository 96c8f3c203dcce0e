/*
 * Extension functions that return a new CommentaryThread after adding, removing, filtering or
 * appending comments, keeping reply counts in step with the list. addComment and removeComment
 * hand the receiver's own count map to the result, so the old and new threads share it; the other
 * builders compute a fresh map.
 */
package app.commentary

import com.flipboard.data.models.Commentary

fun CommentaryThread.addComment(toAdd: Commentary): CommentaryThread {
    // insert after the last comment that is the parent or a sibling of the new one
    val parsedId = toAdd.parentId
    // A value of -1 means no parent or sibling was found, so the comment goes at the end. Example:
    // in [A, B(parent A), C], adding D with parent A leaves indexToAdd at 2, giving [A, B, D, C]
    // and raising A's count by one.
    var indexToAdd = -1
    if (parsedId != null) {
        thread.forEachIndexed { index, commentary ->
            if (commentary.id == parsedId || commentary.parentId == parsedId) {
                indexToAdd = index + 1
            }
        }
        if (indexToAdd != -1)
            loadedChildCommentsCounts[parsedId] = (loadedChildCommentsCounts[parsedId] ?: 0) + 1
    }

    val newThread = thread.toMutableList()
    // A comment whose id is already present is not inserted again.
    if (!commentIds.contains(toAdd.id)) {
        if (indexToAdd == -1) {
            newThread.add(toAdd)
        } else {
            newThread.add(indexToAdd, toAdd)
        }
    }

    return CommentaryThread(
        pageKey = pageKey,
        thread = newThread,
        loadedChildCommentsCounts = loadedChildCommentsCounts
    )
}

fun CommentaryThread.removeComment(toRemove: Commentary): CommentaryThread {
    // decrement count of comments that were loaded
    val parsedId = toRemove.parentId
    if (parsedId != null)
        loadedChildCommentsCounts[parsedId]?.let {
            // Never drops below zero, and a parent with no entry stays absent.
            loadedChildCommentsCounts[parsedId] = if (it > 1) it - 1 else 0
        }

    return CommentaryThread(
        pageKey = this.pageKey,
        thread = this.thread.minus(toRemove),
        loadedChildCommentsCounts = loadedChildCommentsCounts
    )
}

fun CommentaryThread.filterComments(predicate: (Commentary) -> Boolean): CommentaryThread {
    val filteredThread = thread.filterNot(predicate)
    return CommentaryThread(
        pageKey = this.pageKey,
        thread = filteredThread,
        loadedChildCommentsCounts = filteredThread.countLoadedChildren()
    )
}

fun CommentaryThread.appendThread(
    threadToAppend: CommentaryThread,
    keepCurrentPageKey: Boolean = false
): CommentaryThread {
    // Comments whose ids are already in this thread are dropped from the appended part.
    val appendedThread = thread + threadToAppend.thread.filter {
        !commentIds.contains(it.id)
    }
    return CommentaryThread(
        pageKey = if (keepCurrentPageKey) pageKey else threadToAppend.pageKey,
        thread = appendedThread,
        loadedChildCommentsCounts = appendedThread.countLoadedChildren()
    )
}

/**
 * Counts direct children per parent id, e.g. [B(parent A), C(parent A), D(parent B)] gives {A=2,
 * B=1}; comments without a parent are not counted.
 */
fun List<Commentary>.countLoadedChildren(): MutableMap<String, Int> {
    val counterMap: MutableMap<String, Int> = mutableMapOf()
    for (item in this) {
        val id = item.parentId
        if (id != null)
            counterMap[id] = counterMap[id]?.plus(1) ?: 1
    }
    return counterMap
}

/**
 * Adds the comment, then its replies depth-first, setting each reply's parentId to its parent's id
 * on the objects themselves.
 */
private fun collectDescendants(commentary: Commentary, list: MutableList<Commentary>) {
    list.add(commentary)
    commentary.replies?.forEach {
        it.parentId = commentary.id
        collectDescendants(it, list)
    }
}

/**
 * It is expected that the list provided already has its root [Commentary] nodes sorted
 * A root node is one which does not have a parent
 * */
fun List<Commentary>.flattenThread(): List<Commentary> {
    val result = mutableListOf<Commentary>()
    forEach {
        collectDescendants(it, result)
    }
    return Commentary.normalizeThread(result.toList())
}

private val EMPTY_THREAD = CommentaryThread()
fun getEmptyThread() = EMPTY_THREAD
