package flipboard.gui.section

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.SectionEventBus
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable

/**
 * Usage tracking of one section while it is shown: time spent (paused and resumed with the
 * screen), pages viewed, item taps and reading progress. An enter event is sent on logResume and
 * an exit event with the totals on logPause.
 */
class SectionState @JvmOverloads constructor(
    val allowCompose: Boolean,
    val isEmbedded: Boolean = false,
    val initialSection: Section,
    val pageSection: Section? = null,
    val item: FeedItem? = null
) {
    var itemClicks = 0
    var pageViews = 0
    var scrollDepth = 0L
    var progress = 0L
    var count = 0
    var isFetching = false
        private set

    private var timeSpent = 0L
    private var resumedAt = 0L

    fun pause() {
        if (resumedAt != 0L) {
            timeSpent += System.currentTimeMillis() - resumedAt
            resumedAt = 0L
        }
    }

    fun resume() {
        if (resumedAt == 0L) {
            resumedAt = System.currentTimeMillis()
        }
    }

    fun logResume(section: Section, navFrom: String?) {
        isFetching = true
        resume()
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
        event[UsageEvent.CommonEventData.section_id] = section.remoteId
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event.submit()
    }

    /** Sends the exit event with what was counted since the last one, then starts counting anew. */
    fun logPause(section: Section, navFrom: String?) {
        pause()
        isFetching = false
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.section)
        event[UsageEvent.CommonEventData.section_id] = section.remoteId
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event[UsageEvent.CommonEventData.time_spent] = timeSpent
        event[UsageEvent.CommonEventData.page_num] = pageViews
        event[UsageEvent.CommonEventData.tap_count] = itemClicks
        event[UsageEvent.CommonEventData.number_items] = count
        event.submit()
        timeSpent = 0L
        pageViews = 0
        itemClicks = 0
        count = 0
    }

    /** Counts the items a page or carousel shows. */
    fun onItemsVisible(items: List<FeedItem>, section: Section, navFrom: String) {
        count += items.size
    }

    fun trackVisibleItems(items: List<FeedItem>, parent: FeedItem) {
        count += items.size
    }

    fun trackViews(items: List<FeedItem>, parent: FeedItem, section: Section, navFrom: String) {
        count += items.size
    }

    /** Sends a pagebox_display event for a pagebox (carousel) item shown at [index]. */
    fun trackPageboxImpression(section: Section, item: FeedItem, type: String, subtype: String, index: Int) {
        val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
        event[UsageEvent.CommonEventData.section_id] = section.remoteId
        event[UsageEvent.CommonEventData.type] = type
        event[UsageEvent.CommonEventData.method] = subtype
        event[UsageEvent.CommonEventData.page_num] = index
        event.submit()
    }

    /** Ads the user landed on while the section was shown. */
    var adsSeen = 0

    /** Counts an ad the user landed on. */
    fun onAdSeen(ad: Ad) {
        adsSeen++
    }

    var carouselItemsSeen = 0

    /** Counts the items shown by the carousels (similar items) of a page. */
    fun onCarouselItemsVisible(items: List<FeedItem>) {
        carouselItemsSeen += items.size
    }

    companion object {
        /** Reading progress of sections, posted by the screens that show their items. */
        @JvmField
        val eventBus = SectionEventBus<SectionProgressEvent>()

        @JvmStatic
        fun events(): Observable<SectionProgressEvent> = eventBus.events()
    }
}

/** The usage tracker handed to section pages and the item views on them. */
typealias PageEventListener = SectionState
