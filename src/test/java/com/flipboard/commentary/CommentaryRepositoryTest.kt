/*
 * Runs CommentaryRepository against a FlapServerFixture: it signs up a user, seeds an item, posts
 * a comment on that item and then loads the item's thread back. The ExceptionReporter throws an
 * AssertionError carrying the report code, so any exception the repository reports fails the test
 * instead of being logged and ignored.
 */
package com.flipboard.commentary

import app.reporting.ExceptionReporter
import comments.CommentaryTarget
import kotlinx.coroutines.runBlocking
import network.FlapServerFixture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class CommentaryRepositoryTest {
    private val flap = FlapServerFixture()

    @After
    fun stop() = flap.stop()

    @Test
    fun postedCommentComesBackInTheThread() = runBlocking {
        val uid = flap.signUp("reader@example.com", "Ada Reader")
        val oid = flap.seedItem("Tides explained", "https://news.example/tides")
        // The second and third constructor arguments are stubbed to return an empty list and null.
        val repository = CommentaryRepository(flap.api(flap.userInfo(uid)), { emptyList() }, { _, _, _, _ -> null },
            object : ExceptionReporter {
                override fun reportException(throwable: Throwable, code: String) = throw AssertionError(code, throwable)
            })
        val target = CommentaryTarget(oid, oid, "flipboard/topic%2Fscience", "flipboard", "author-1")

        // addComment returns the posted comment paired with a state, and the test expects Loading
        // here.
        val (posted, state) = repository.addComment("Well put", emptyList(), null, target, false)
        assertEquals(CommentaryState.Loading, state)
        assertEquals("Well put", posted!!.text)

        val (thread, threadState) = repository.loadCommentaryThread(oid, null)
        // The state is expected to be Empty even though the returned thread does hold the posted
        // comment, so this state does not say whether comments exist.
        assertEquals(CommentaryResult2.Empty, threadState)
        assertEquals(listOf(posted.id to "Well put"), thread!!.thread.map { it.id to it.text })
    }
}
