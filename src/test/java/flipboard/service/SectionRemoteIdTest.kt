/*
 * Checks Section's remote-id rules under Robolectric with a plain Application: equality that
 * ignores an auth/ prefix and percent-escapes, case-insensitive topic matching, and the
 * cover-stories and board-without-root flags.
 */
package flipboard.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SectionRemoteIdTest {
    @Test
    fun sameRemoteIdIgnoresAuthPrefixAndEscapes() {
        assertTrue(Section.isSameRemoteId("auth/flipboard/coverstories", "flipboard/coverstories"))
        // %2F is the escaped slash, so escaped and unescaped forms count as one id, while a
        // different user number does not.
        assertTrue(Section.isSameRemoteId("flipboard/user%2F42", "flipboard/user/42"))
        assertFalse(Section.isSameRemoteId("flipboard/user%2F42", "flipboard/user%2F43"))
        // A null id on either side never matches.
        assertFalse(Section.isSameRemoteId(null, "flipboard/coverstories"))
    }

    @Test
    fun topicIdsMatchIgnoringCase() {
        assertTrue(Section.topicIdsMatch("flipboard/topic%2FTravel", "flipboard/topic/travel"))
        assertFalse(Section.topicIdsMatch("flipboard/topic%2Ftravel", null))
    }

    @Test
    fun coverStoriesAndBoardsWithoutRoot() {
        assertTrue(Section("flipboard/coverstories", null, null, "flipboard", null, false).isCoverStories)
        val board = Section("flipboard/board%2F1", "board", "Mine", "flipboard", null, false)
        assertTrue(board.isBoardWithoutRoot)
        // Setting a root topic in the board's meta is what turns isBoardWithoutRoot off.
        board.meta.rootTopic = "flipboard/topic%2Ftravel"
        assertFalse(board.isBoardWithoutRoot)
        // forUserId builds the escaped flipboard/user%2F<id> form.
        assertEquals("flipboard/user%2F7", Section.forUserId("7").remoteId)
    }
}
