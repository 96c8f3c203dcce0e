/*
 * Checks JsonUtil's mapping between JSON and model objects: a renamed key is read and written
 * back, empty text and empty bytes give null rather than failing, and the streaming reader yields
 * both the elements of a top-level array and objects written one after another.
 */
package json

import flipboard.model.FeedSectionLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonUtilTest {
    @Test
    fun jsonNameRenamesKeyBothWays() {
        val link = JsonUtil.fromJson("""{"remoteid":"m1","private":true}""", FeedSectionLink::class.java)!!
        assertEquals("m1", link.remoteid)
        // The key "private" lands in the field _private, and toJson writes it back under
        // "private", so the mapping holds in both directions.
        assertTrue(link._private)
        assertTrue(JsonUtil.toJson(link).contains("\"private\":true"))
    }

    @Test
    fun emptyInputParsesToNull() {
        assertNull(JsonUtil.fromJson("", FeedSectionLink::class.java))
        assertNull(JsonUtil.fromBytes(ByteArray(0), FeedSectionLink::class.java))
    }

    @Test
    fun streamReadsArrayElementsAndBackToBackValues() {
        val fromArray = JsonUtil.fromJsonStreaming("""[{"title":"a"},{"title":"b"}]""".byteInputStream(), FeedSectionLink::class.java).readAll()
        assertEquals(listOf("a", "b"), fromArray.map { it.title })
        val backToBack = JsonUtil.fromJsonStreaming("""{"title":"a"}{"title":"b"}""".byteInputStream(), FeedSectionLink::class.java).readAll()
        assertEquals(listOf("a", "b"), backToBack.map { it.title })
    }
}
