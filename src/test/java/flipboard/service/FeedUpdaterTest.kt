/*
 * Checks FeedUpdater.refreshSection. The flap base URL override is saved to point at the fixture
 * server. A signed-up user is then switched in and one item is seeded. After that a science topic
 * Section is refreshed and the test waits for the fetch to finish.
 */
package flipboard.service

import android.app.Application
import network.FlapServerFixture
import network.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A section's feed (R1, R2) is fetched from the flap server: its items are those the server was given. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedUpdaterTest {
    private val fixture = FlapServerFixture()

    @After
    fun stop() = fixture.stop()

    @Test
    fun refreshFillsTheSectionWithTheServersItems() {
        val manager = newTestManager()
        // The override is saved before switchUser and the refresh; this is the preference that
        // ServerConfigImpl takes over its default base URL.
        SettingsPrefs.getGlobalSharedPrefs().edit()
            .putString("pref_key_flap_base_url_override", fixture.server.baseUrl()).commit()
        manager.switchUser(UserSession(fixture.signUp("reader@example.com", "Reader")))
        fixture.seedItem("Comet seen at dawn", "https://example.com/comet")

        val section = Section("flipboard/topic%2Fscience", null, "Science", "flipboard", null, false)
        FeedUpdater.refreshSection(section, false)
        // The refresh completes asynchronously. The wait needs both items and a finished fetch, so
        // no late fetch state is asserted.
        idleMainUntil { section.items.isNotEmpty() && !section.isFetching }

        // Only the one seeded item is expected, by its title.
        assertEquals(listOf("Comet seen at dawn"), section.items.map { it.title })
        assertFalse(section.isFetching)
    }
}
