/*
 * Tests UserState. It reads the server's answer shape, treats an answer without a state as empty,
 * and mutes and unmutes authors. It also hides URLs, copies an existing state for a push and
 * builds a state from a UserInfo. Most of the mutators return true only when they changed
 * something, which is what the twice-in-a-row calls check.
 */
package flipboard.model

import json.JsonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UserStateTest {
    /**
     * Builds a MutedAuthor with the given id and username; the service defaults to "flipboard".
     */
    private fun author(id: String?, username: String? = null, service: String? = "flipboard") =
        UserState.MutedAuthor().apply {
            authorID = id
            authorUsername = username
            serviceName = service
        }

    @Test
    fun readsTheServerAnswerShape() {
        val json = """{"success":true,"userid":42,"revision":3,"state":{"type":"user","revision":3,
            "data":{"tocSections":[{"remoteid":"auth/x"}],"mutedSourceDomains":["a.com"]}}}"""
        // The nested state.data holds tocSections. muteCount is 1 here with one muted source
        // domain and no muted authors.
        val state = JsonUtil.fromJson(json, UserState::class.java)!!
        assertTrue(state.success)
        assertEquals(42L, state.userid)
        assertEquals(3, state.revision)
        assertFalse(state.empty())
        assertEquals("auth/x", state.state.data.tocSections[0].remoteid)
        assertEquals(1, state.state.muteCount)
    }

    @Test
    fun answerWithoutStateIsEmptyAndKeepsItsRevision() {
        // With no "state" object the answer is empty(), and getRevision gives the top-level
        // revision 0.
        val state = JsonUtil.fromJson("""{"success":true,"userid":42,"revision":0}""", UserState::class.java)!!
        assertTrue(state.empty())
        assertEquals(0, state.getRevision())
    }

    @Test
    fun mutingTwiceChangesOnlyOnce() {
        // User 7, with no earlier state to copy from.
        val state = UserState(7, null)
        // Muting returns true when the author is added and false when an author with the same id
        // is already muted.
        assertTrue(state.muteAuthors(listOf(author("1"))))
        assertFalse(state.muteAuthors(listOf(author("1"))))
        assertTrue(state.isAuthorMuted(author("1")))
        // Another service's author with the same id is someone else.
        assertFalse(state.isAuthorMuted(author("1", service = "twitter")))
        // Unmuting returns true once, then false when there is nothing left to remove.
        assertTrue(state.unmuteAuthors(listOf(author("1"))))
        assertFalse(state.isAuthorMuted(author("1")))
        assertFalse(state.unmuteAuthors(listOf(author("1"))))
    }

    @Test
    fun authorWithoutIdMatchesByUsername() {
        val state = UserState(7, null)
        // With a null id, authors are matched by username, so "bob" is muted and "alice" is not.
        state.muteAuthors(listOf(author(null, "bob")))
        assertTrue(state.isAuthorMuted(author(null, "bob")))
        assertFalse(state.isAuthorMuted(author(null, "alice")))
    }

    @Test
    fun hidingAUrlTwiceReportsNoChange() {
        val state = UserState(7, null)
        // A second add of the same URL returns false. A null URL is never reported as hidden.
        assertTrue(state.addHiddenURL("http://a/1"))
        assertFalse(state.addHiddenURL("http://a/1"))
        assertTrue(state.isHiddenURL("http://a/1"))
        assertFalse(state.isHiddenURL(null))
    }

    @Test
    fun copyForPushKeepsRevisionAndMutesButStartsAnEmptyToc() {
        val old = UserState(7, null)
        old.state.revision = 5
        old.addSection(TocSection("auth/a"))
        old.muteAuthors(listOf(author("1")))
        // The copy takes revision 5 and the muted author from old but starts with an empty TOC,
        // even though old holds a section.
        val next = UserState(7, old)
        assertEquals(5, next.getRevision())
        assertTrue(next.state.data.tocSections.isEmpty())
        assertTrue(next.isAuthorMuted(author("1")))
        // The copy's lists are its own.
        next.muteAuthors(listOf(author("2")))
        assertFalse(old.isAuthorMuted(author("2")))
    }

    @Test
    fun userInfoGivesItsUserStateAndNestedUser() {
        val json = """{"success":true,"userid":42,"myServices":[{"service":"flipboard","userid":"42",
            "screenname":"bob","profileImageURL":"http://img"}],"magazines":[],"hasToc":true,"experiments":{},
            "states":[{"type":"user","revision":9,"data":{"tocSections":[]}}]}"""
        // userid appears as the number 42 in JSON but is read as the string "42", while the
        // UserState built from it below has the Long 42.
        val info = JsonUtil.fromJson(json, UserInfo::class.java)!!
        assertEquals("42", info.userid)
        assertTrue(info.hasToc)
        assertEquals("http://img", info.myServices[0].profileImageUrl)
        assertFalse(info.empty())
        val state = UserState(info)
        // The revision 9 comes from the entry in "states".
        assertEquals(9, state.getRevision())
        assertEquals(42L, state.userid)
        // The JSON has no nested userInfo, yet get() still returns a non-null value.
        assertNull(info.userInfo)
        assertNotNull(info.get())
    }
}
