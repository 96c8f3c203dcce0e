/*
 * Pins formatMessage's behaviour: printf-style %s and %d with %% as a literal percent, the format
 * returned as is when no arguments follow, and two throwable specifiers, %-e giving the
 * exception's toString and %-E its stack trace, consumed in argument order alongside the other
 * specifiers.
 */
package helpers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageFormatTest {
    @Test
    fun formatsPlainSpecifiers() {
        assertEquals("main: logging on", formatMessage("%s: logging %s", "main", "on"))
        assertEquals("5 items, 100%", formatMessage("%d items, 100%%", 5))
    }

    @Test
    fun returnsFormatUnchangedWithoutArguments() {
        // A lone % must survive when no arguments are passed.
        assertEquals("100% done", formatMessage("100% done"))
    }

    @Test
    fun shortThrowableSpecifierPrintsToString() {
        val e = IllegalStateException("boom")
        assertEquals("failed: java.lang.IllegalStateException: boom", formatMessage("failed: %-e", e))
    }

    @Test
    fun longThrowableSpecifierPrintsStackTrace() {
        val e = RuntimeException("bad")
        val text = formatMessage("%-E", e)
        assertTrue(text.startsWith("java.lang.RuntimeException: bad"))
        assertTrue(text.contains("\tat "))
    }

    @Test
    fun throwableSpecifierKeepsArgumentOrder() {
        val e = RuntimeException("x")
        assertEquals("tag java.lang.RuntimeException: x 3", formatMessage("%s %-e %d", "tag", e, 3))
    }
}
