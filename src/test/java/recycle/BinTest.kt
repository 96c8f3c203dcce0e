/*
 * Checks Bin's keyed pool. An object released under a key is stored and told through its Listener.
 * Acquire hands it back only for that same key and tells it of removal. A release past capacity is
 * refused, and that object is never told.
 */
package recycle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class BinTest {
    private class Pooled : Bin.Listener {
        var added = 0
        var removed = 0
        override fun onAddToBin(bin: Bin<*>) {
            added++
        }

        override fun onRemoveFromBin(bin: Bin<*>) {
            removed++
        }
    }

    @Test
    fun acquireFromEmptyPoolGivesNull() {
        val bin = Bin<String>(1, 2)
        // Nothing was released yet, so acquire answers null rather than creating an object.
        assertNull(bin.acquire("a", Pooled::class.java))
    }

    @Test
    fun releasedObjectComesBackAndListenerIsTold() {
        val bin = Bin<String>(1, 2)
        val item = Pooled()
        assertTrue(bin.release("a", item))
        assertEquals(1, item.added)
        // The object was released under "a", so asking under "b" finds nothing.
        assertNull(bin.acquire("b", Pooled::class.java))
        assertSame(item, bin.acquire("a", Pooled::class.java))
        assertEquals(1, item.removed)
        // The single acquire emptied the pool for "a" again.
        assertNull(bin.acquire("a", Pooled::class.java))
    }

    @Test
    fun releaseBeyondCapacityIsDropped() {
        val bin = Bin<String>(1, 1)
        assertTrue(bin.release("a", Pooled()))
        val extra = Pooled()
        assertFalse(bin.release("a", extra))
        assertEquals(0, extra.added)
        assertEquals(1, bin.size("a"))
    }
}
