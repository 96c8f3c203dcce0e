/*
 * Parses a flipped post, written in the shape the server sends, into FeedItem and checks the
 * fields derived from it. It then converts the item with toValidItem into a PostItem that carries
 * its referring status as a StatusItem. It also checks that items lacking an id or a title are
 * dropped. The last two tests cover CommentaryResult.Item: likes counted once per account, and
 * merging that keeps the old id. Each conversion test parses flippedPost again, so no test shares
 * a mutated item with another.
 */
package flipboard.model

import app.feed.item.PostItem
import app.feed.item.StatusItem
import json.JsonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FeedItemTest {

    /** A flipped post as the web API replacement (stubs/flapserver) sends it; the status gets an id here. */
    private val flippedPost = """
        {"id":"item-1","socialActivityId":"item-1","type":"post","service":"flipboard",
         "sectionID":"flipboard/mag%2F1","dateCreated":1700000000,
         "title":"A <b>title</b>","sourceURL":"https://example.com/a","webUrl":"https://example.com/a",
         "sectionLinks":[{"type":"magazine","remoteid":"flipboard/mag%2F1","title":"Mag"},
                         {"type":"author","remoteid":"flipboard/user%2F7","title":"Ann","userID":"7"}],
         "referredByItems":[{"id":"status-1","type":"status","text":"look","service":"flipboard","userid":"7",
                             "authorUsername":"ann","authorDisplayName":"Ann",
                             "authorImage":{"originalURL":"https://img/ann.png","smallURL":"https://img/ann.png"}}]}
    """.trimIndent()

    @Test
    fun readsServerJsonIntoItemFields() {
        val item = JsonUtil.fromJson(flippedPost, FeedItem::class.java)!!
        assertEquals("item-1", item.id)
        assertTrue(item.isPost())
        assertEquals(1700000000L, item.dateCreated)
        // strippedTitle removes the markup: "A <b>title</b>" becomes "A title".
        assertEquals("A title", item.strippedTitle)
        // Both links come from sectionLinks, chosen by type: the "author" entry for
        // authorSectionLink and the "magazine" entry for magazineSectionLink.
        assertEquals("flipboard/user%2F7", item.authorSectionLink?.remoteid)
        assertEquals("flipboard/mag%2F1", item.magazineSectionLink?.remoteid)
        // the referring status is the primary item, and carries the author
        val status = item.primaryItem
        assertTrue(status.isStatus)
        assertEquals("Ann", status.authorDisplayName)
        assertEquals("https://img/ann.png", status.authorImage?.originalURL)
        assertTrue(item.hasSocialContext())
        assertEquals("look", item.statusText)
    }

    @Test
    fun convertsPostAndStatusToCheckedItems() {
        val item = JsonUtil.fromJson(flippedPost, FeedItem::class.java)!!
        // toValidItem keeps the raw title with its markup, unlike strippedTitle. It also takes
        // timestamp from dateCreated.
        val valid = item.toValidItem()
        assertTrue(valid is PostItem<*>)
        // The cast is unchecked; the is-check above only proves the raw PostItem type.
        valid as PostItem<FeedItem>
        assertEquals("A <b>title</b>", valid.title)
        assertEquals("https://example.com/a", valid.sourceUrl)
        // assertSame requires that body is the parsed FeedItem instance itself, not a copy.
        assertSame(item, valid.body)
        assertEquals(1700000000L, valid.timestamp)
        // the referring status comes along as the prefetched section
        val status = valid.section
        assertNotNull(status)
        assertEquals("look", (status as StatusItem<FeedItem>).text)
    }

    @Test
    fun itemWithoutIdOrTitleIsDropped() {
        val noId = JsonUtil.fromJson("""{"type":"post","title":"t","sourceURL":"u","webUrl":"u"}""", FeedItem::class.java)!!
        // Missing id: toValidItem returns null rather than throwing.
        assertNull(noId.toValidItem())
        val noTitle = JsonUtil.fromJson("""{"id":"2","type":"post","sourceURL":"u","webUrl":"u"}""", FeedItem::class.java)!!
        // Missing title: the result is also null, even though the item has an id.
        assertNull(noTitle.toValidItem())
    }

    @Test
    fun likesAreCountedOncePerAccount() {
        val activity = CommentaryResult.Item<FeedItem>("item-1")
        // setLiked returns true only when the like state actually changes. A second like from the
        // same service and user id returns false, and the count stays at 1.
        assertTrue(activity.setLiked(true, "flipboard", "7", "ann", "Ann", null))
        assertFalse(activity.setLiked(true, "flipboard", "7", "ann", "Ann", null))
        assertEquals(1, activity.likeCount)
        assertTrue(activity.isLiked("flipboard", "7"))
        // Likes are keyed by service and user id, so user "8" is not liked.
        assertFalse(activity.isLiked("flipboard", "8"))
        // Unliking is just as idempotent: true once, then false, and the count goes back to 0.
        assertTrue(activity.setLiked(false, "flipboard", "7", "ann", "Ann", null))
        assertFalse(activity.setLiked(false, "flipboard", "7", "ann", "Ann", null))
        assertEquals(0, activity.likeCount)
        assertFalse(activity.isLiked("flipboard", "7"))
    }

    @Test
    fun mergeKeepsIdAndReportsChanges() {
        val old = CommentaryResult.Item<FeedItem>("item-1", commentCount = 1)
        // The newer copy has a null id and a commentCount of 2.
        val newer = CommentaryResult.Item<FeedItem>(null, commentCount = 2)
        assertTrue(old.hasChanged(newer))
        // mergeInto keeps the old id "item-1" and takes the newer commentCount of 2. An item with
        // the same id and count then reports no change.
        val merged = old.mergeInto(newer)
        assertEquals("item-1", merged.id)
        assertEquals(2, merged.commentCount)
        assertFalse(merged.hasChanged(CommentaryResult.Item("item-1", commentCount = 2)))
    }
}
