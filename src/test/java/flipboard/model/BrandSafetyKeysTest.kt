/*
 * Checks BrandSafetyKeys read from JSON through JsonUtil. getRegexForLanguage builds one pattern
 * per language. The pattern matches whole keywords, ignores case and treats each keyword
 * literally. A language with no keywords gets null instead of a pattern.
 */
package flipboard.model

import json.JsonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BrandSafetyKeysTest {

    /**
     * fromJson returns a nullable result, so the helper asserts non-null with !!.
     */
    private fun keys(json: String): BrandSafetyKeys = JsonUtil.fromJson(json, BrandSafetyKeys::class.java)!!

    @Test
    fun regexMatchesWholeKeywordsOfTheLanguageIgnoringCase() {
        val keys = keys("""{"keywords":{"en":["crash","war zone"],"fr":["guerre"]},"domains":["bad.example"]}""")
        val pattern = keys.getRegexForLanguage("en")
        assertNotNull(pattern)
        // "CRASH" matches the keyword "crash", so case is ignored. The two-word keyword "war zone"
        // is matched as a whole phrase.
        assertTrue(pattern!!.matcher("Plane CRASH today").find())
        assertTrue(pattern.matcher("a war zone report").find())
        // Whole words only, and other languages' keywords don't count.
        assertFalse(pattern.matcher("crashed markets").find())
        assertFalse(pattern.matcher("la guerre").find())
        assertEquals(listOf("bad.example"), keys.domains)
    }

    @Test
    fun keywordsAreMatchedLiterally() {
        val pattern = keys("""{"keywords":{"en":["c++"]}}""").getRegexForLanguage("en")!!
        // The pluses are literal: read as a regex, "c++" would not match "learning c++ today" at
        // all, and "cxx" must not match.
        assertTrue(pattern.matcher("learning c++ today").find())
        assertFalse(pattern.matcher("cxx").find())
    }

    @Test
    fun languageWithoutKeywordsHasNoRegex() {
        val keys = keys("""{"keywords":{"en":["crash"],"de":[]}}""")
        assertNull(keys.getRegexForLanguage("de"))
        assertNull(keys.getRegexForLanguage("ja"))
        // An empty keyword list ("de"), a language missing from the map ("ja") and a
        // default-constructed BrandSafetyKeys all yield null.
        assertNull(BrandSafetyKeys().getRegexForLanguage("en"))
    }
}
