/*
 * Tests the fetch lifecycle of a Section. fetchStarted is paired with fetchEnded or fetchFailed,
 * and those calls drive isFetching, isEOF, the page key, the error state and isLoading. The same
 * calls post events to stateEvents and eventBus and build the cachedEvents replay. The file also
 * covers per-item pinned observation and the shared static buses: feed events stay on the
 * section's bus, and section events go to the global one.
 */
package flipboard.service

import android.app.Application
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SectionFetchStateTest {
    private fun section() = Section("flipboard/topic%2Ftravel", Section.FEED_TYPE_TOPIC, "Travel", "flipboard", null, false)

    @Test
    fun fetchEndWithoutNextPageIsEndOfFeed() {
        val section = section()
        // The subscription starts before the first fetch, so all four events are recorded.
        val events = section.stateEvents.events().test()
        section.fetchStarted(false)
        assertTrue(section.isFetching)
        // No further fetch is allowed while one is running.
        assertFalse(section.canFetchMore())
        // A fetch that is not a load-more stores "page2" as the page key and is not EOF. The
        // load-more ending with a null key below makes the section EOF, and lastUpdateTime is set.
        section.fetchEnded(false, "page2")
        assertFalse(section.isEOF)
        assertEquals("page2", section.pageKey)
        assertTrue(section.canFetchMore())
        section.fetchStarted(true)
        section.fetchEnded(true, null)
        assertTrue(section.isEOF)
        assertFalse(section.canFetchMore())
        assertTrue(section.lastUpdateTime > 0)
        val kinds = events.values().map { it.javaClass.simpleName }
        assertEquals(listOf("FetchStarted", "FetchEnded", "FetchStarted", "FetchEnded"), kinds)
        // The fourth event reports isLoadMore true, as passed to fetchEnded(true, null).
        assertTrue((events.values()[3] as Section.SectionItemEvent.FetchEnded).isLoadMore)
    }

    @Test
    fun failureIsKeptUntilAFetchEndsWell() {
        val section = section()
        // isLoading survives the failure along with the error. Only the later successful
        // fetchEnded clears both.
        section.setLoading(true)
        section.fetchStarted(false)
        section.fetchFailed(IllegalStateException("offline"))
        assertTrue(section.hasError())
        assertFalse(section.isFetching)
        assertTrue(section.isLoading)
        section.fetchStarted(false)
        section.fetchEnded(false, null)
        assertFalse(section.hasError())
        assertFalse(section.isLoading)
    }

    @Test
    fun cachedEventsReplayTheLastFullLoad() {
        val section = section()
        section.fetchStarted(false)
        section.fetchEnded(false, "p2")
        section.fetchStarted(true)
        section.fetchEnded(true, null)
        // After a full load plus a load-more, the replay holds all four events. A new
        // non-load-more start resets it to just Started.
        assertEquals(4, section.cachedEvents().test().values().size)
        section.fetchStarted(false)
        val replay = section.cachedEvents().test().values()
        assertEquals(1, replay.size)
        assertTrue(replay[0] is Section.Event.Started)
    }

    @Test
    fun pinnedItemIsObservedPerItem() {
        val section = section()
        val view = View(RuntimeEnvironment.getApplication())
        // Each observer emits only on change: "a" goes false, then true when pinned, then false
        // when "b" is pinned, with no repeat on reset. "b" goes false, then true, then false on
        // reset.
        val first = section.observePinned(view, "a").test()
        val second = section.observePinned(view, "b").test()
        section.setPinnedItemId("a")
        section.setPinnedItemId("b")
        section.resetPinnedItem()
        assertNull(section.pinnedItemId)
        assertEquals(listOf(false, true, false), first.values())
        assertEquals(listOf(false, true, false), second.values())
    }

    @Test
    fun sectionEventsReachEveryNameOfTheBus() {
        val section = section()
        // A post to sectionEvents reaches subscribers of events, so both names reach the same bus.
        val seen = Section.events.observable().test()
        Section.sectionEvents.post(Section.SectionEvent.SectionSaved(section))
        assertEquals(section, seen.values().single().section)
    }

    @Test
    fun feedEventsGoToTheSectionAndSectionEventsToAll() {
        val section = section()
        // The per-section eventBus receives only the fetch event. The static Section.eventBus
        // receives only the SectionUpdated posted through Section.eventBus().
        val feed = section.eventBus.events().test()
        val all = Section.eventBus.events().test()
        section.fetchStarted(false)
        Section.eventBus().post(Section.SectionEvent.SectionUpdated(section))
        assertTrue(feed.values().single() is Section.Event.Started)
        assertTrue(all.values().single() is Section.SectionEvent.SectionUpdated)
    }
}
