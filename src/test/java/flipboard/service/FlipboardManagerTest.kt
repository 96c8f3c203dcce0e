/*
 * Tests FlipboardManager's version parsing, its first-launch flag and its launch counter. Each
 * newManager call builds a new manager, and the assertions show that the flag and the counter
 * persist from one instance to the next.
 */
package flipboard.service

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlipboardManagerTest {
    private fun newManager() = newTestManager()

    @Test
    fun versionCodesOrderDottedVersions() {
        val manager = newManager()
        // Each dotted part fills three digits: 4.3.12 gives 4×10^9 + 3×10^6 + 12×10^3 + 0 =
        // 4,003,012,000. So "4.10" (4,010,000,000) ranks above "4.9.99" (4,009,099,000). Missing
        // parts count as 0, a "-beta" suffix is ignored, and "beta" alone gives 0.
        assertEquals(4_003_012_000L, manager.parseVersionCode("4.3.12"))
        assertTrue(manager.parseVersionCode("4.10") > manager.parseVersionCode("4.9.99"))
        assertEquals(manager.parseVersionCode("5"), manager.parseVersionCode("5.0.0"))
        assertEquals(manager.parseVersionCode("5.0.0"), manager.parseVersionCode("5.0.0-beta"))
        assertEquals(0L, manager.parseVersionCode("beta"))
    }

    @Test
    fun firstLaunchLastsUntilCleared() {
        val manager = newManager()
        assertTrue(manager.isDoFirstLaunch)
        assertTrue(manager.isFirstLaunch())
        manager.clearFirstLaunch()
        // Clearing persists: a manager built later no longer sees a first launch.
        assertFalse(newManager().isDoFirstLaunch)
    }

    @Test
    fun everyStartCountsALaunch() {
        val first = newManager().launchCount
        // Each construction adds one launch, and FlipboardManager.instance reflects the most
        // recently built manager.
        assertEquals(first + 1, newManager().launchCount)
        assertTrue(FlipboardManager.instance.launchCount == first + 1)
    }
}
