/*
 * Checks the mappers from network response types to data models: Image to ValidImage, Item to a
 * commentary, and SectionLink to a link carrying a text range and an eligibility flag.
 */
package mappers

import com.flipboard.data.models.ValidImage
import com.flipboard.networking.flap.response.Image
import com.flipboard.networking.flap.response.Item
import com.flipboard.networking.flap.response.SectionLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CommentaryMappersTest {

    @Test
    fun imageWithoutUrlsMapsToNull() {
        assertNull(Image().toValidImage())
        assertNull(ValidImage.create())
    }

    @Test
    fun bestFitFallsBackToLargerSizesThenFullUrl() {
        // The asserts pin down the choice: 100x50 gives the medium URL, 800x600 the large one, and
        // 2000x100 falls through to the original URL, which is also the image's main url.
        val image = Image(originalURL = "o", mediumURL = "m", largeURL = "l", originalHints = "still").toValidImage()!!
        assertEquals("o", image.url)
        assertEquals("m", image.getBestFitUrl(100, 50))
        assertEquals("l", image.getBestFitUrl(800, 600))
        assertEquals("o", image.getBestFitUrl(2000, 100))
        assertFalse(image.animated)
    }

    @Test
    fun itemMapsAuthorAndMentionLinks() {
        val item = Item(
            id = "c1", parentId = "p1", text = "hi @ann", userid = "u1",
            sectionLinks = listOf(SectionLink(remoteId = "flipboard/user%2F9", type = "user", username = "ann", referringTextLoc = listOf(3, 4))),
        )
        val commentary = item.toCommentary()
        assertEquals("c1", commentary.id)
        assertEquals("u1", commentary.authorId)
        // A reply is expected here because the item has a parentId.
        assertTrue(commentary.isReply)
        val link = commentary.sectionLinks!!.single()
        // The referringTextLoc pair [3, 4] carries over as the range; a "user" link is eligible,
        // while a "feature" link is not.
        assertEquals(listOf(3, 4), link.range)
        assertTrue(link.isEligible)
        assertFalse(SectionLink(remoteId = "x", type = "feature").toValidSectionLink().isEligible)
    }
}
