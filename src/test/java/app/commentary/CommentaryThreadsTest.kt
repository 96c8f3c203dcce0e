/*
 * Checks the thread helpers over Commentary lists and CommentaryThread: flattening nested replies
 * into one ordered list, inserting and removing a single comment, and appending a later page. Each
 * test builds a small thread out of ids and parent ids, runs one helper, then compares the
 * resulting id order, parent ids and the per-root map of loaded child counts.
 */
package app.commentary

import com.flipboard.data.models.Commentary
import org.junit.Assert.assertEquals
import org.junit.Test

class CommentaryThreadsTest {

    @Test
    fun flattenThreadHangsNestedRepliesOnTheirRoot() {
        val deep = Commentary(id = "c")
        val reply = Commentary(id = "b", replies = listOf(deep))
        val root = Commentary(id = "a", replies = listOf(reply))
        val other = Commentary(id = "d")

        // The expected order is depth-first: root a, its reply b, b's reply c, then the next root
        // d. Both b and c get parentId "a", so a reply two levels down hangs on the root rather
        // than on its direct parent. That is why countLoadedChildren gives a single entry, "a" to
        // 2, and has no entry for b.
        val flat = listOf(root, other).flattenThread()

        assertEquals(listOf("a", "b", "c", "d"), flat.map { it.id })
        assertEquals(listOf(null, "a", "a", null), flat.map { it.parentId })
        assertEquals(mapOf("a" to 2), flat.countLoadedChildren())
    }

    @Test
    fun addCommentGoesAfterLastSiblingAndRemoveFloorsCount() {
        val thread = CommentaryThread(
            pageKey = "p1",
            thread = listOf(Commentary(id = "a"), Commentary(id = "b", parentId = "a"), Commentary(id = "x")),
            loadedChildCommentsCounts = mutableMapOf("a" to 1)
        )
        val reply = Commentary(id = "n", parentId = "a")

        // The reply with parentId "a" goes after b, the last comment whose parent is "a", and
        // before the next root x. It is not appended at the end of the list.
        val added = thread.addComment(reply)
        assertEquals(listOf("a", "b", "n", "x"), added.thread.map { it.id })
        // Adding the same comment again does not insert it twice.
        assertEquals(4, added.addComment(reply).thread.size)

        val single = CommentaryThread(
            thread = listOf(Commentary(id = "a"), reply),
            loadedChildCommentsCounts = mutableMapOf("a" to 1)
        )
        // The count for "a" starts at 1. The first removal takes it to 0, and the second removal
        // finds nothing to remove and leaves it at 0 rather than -1.
        val removed = single.removeComment(reply).removeComment(reply)
        assertEquals(listOf("a"), removed.thread.map { it.id })
        assertEquals(0, removed.loadedChildCommentsCounts["a"])
    }

    @Test
    fun appendThreadSkipsKnownCommentsAndTakesNewPageKey() {
        val first = CommentaryThread("p1", listOf(Commentary(id = "a"), Commentary(id = "b")))
        val next = CommentaryThread("p2", listOf(Commentary(id = "b"), Commentary(id = "c", parentId = "a")))

        // b is already in the first page, so only c is added. The new page key p2 replaces p1
        // unless keepCurrentPageKey is true. The loaded count is rebuilt from the merged list, so
        // c's parent "a" yields "a" to 1.
        val appended = first.appendThread(next)
        assertEquals(listOf("a", "b", "c"), appended.thread.map { it.id })
        assertEquals("p2", appended.pageKey)
        assertEquals("p1", first.appendThread(next, keepCurrentPageKey = true).pageKey)
        assertEquals(mapOf("a" to 1), appended.loadedChildCommentsCounts)
    }
}
