package usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Builds usage events about a section and, when given, one of its items.
 */
object UsageTracker {

    /** An event with the section id and feed type, the item id and type, and nav_from set when given. */
    @JvmStatic
    @JvmOverloads
    fun create(
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        section: Section?,
        item: FeedItem? = null,
        navFrom: String? = null
    ): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event[UsageEvent.CommonEventData.section_id] = section.remoteId
            event[UsageEvent.CommonEventData.type] = section.feedType
        }
        if (item != null) {
            event[UsageEvent.CommonEventData.item_id] = item.id
            event[UsageEvent.CommonEventData.item_type] = item.type
        }
        if (navFrom != null) {
            event[UsageEvent.CommonEventData.nav_from] = navFrom
        }
        return event
    }

    /** Sends a tap event for the item shown at [position] in the section. */
    @JvmStatic
    fun trackItemTap(section: Section, item: FeedItem, position: Int) {
        val event = create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap, section, item)
        event[UsageEvent.CommonEventData.page_num] = position
        event.submit()
    }

    /**
     * An event of [category]/[action] carrying the section id, item id, item partner id and
     * [service] (as "source") when known; the caller sets anything else and submits it.
     */
    @JvmStatic
    fun createEvent(
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        section: Section?,
        item: FeedItem?,
        service: String?,
    ): UsageEvent {
        val event = UsageEvent.create(action, category)
        section?.remoteId?.let { event[UsageEvent.CommonEventData.section_id] = it }
        item?.idString?.let { event[UsageEvent.CommonEventData.item_id] = it }
        item?.partnerID?.let { event[UsageEvent.CommonEventData.item_partner_id] = it }
        service?.let { event[UsageEvent.CommonEventData.source] = it }
        return event
    }
    /**
     * Sends an app enter event for a launch from outside the app (e.g. the widget): the launch
     * source and widget tap type of [intent], the section, item and breadcrumb when known.
     */
    @JvmStatic
    fun trackLaunch(intent: android.content.Intent, sectionID: String?, itemID: String?, breadcrumb: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
        event[UsageEvent.CommonEventData.nav_from] = intent.getStringExtra("launch_from")
        event[UsageEvent.CommonEventData.type] = intent.getStringExtra(flipboard.activities.FlipboardActivity.EXTRA_WIDGET_TAP_TYPE)
        event[UsageEvent.CommonEventData.section_id] = sectionID
        event[UsageEvent.CommonEventData.item_id] = itemID
        event[UsageEvent.CommonEventData.method] = breadcrumb
        event.submit()
    }

    /** Sends the item-viewed event of an item opened in a custom tab. */
    @JvmStatic
    fun trackTabShown(
        item: FeedItem,
        section: Section,
        navFrom: String?,
        bookmarksTab: String?,
        isBook: Boolean?,
        positionInRoundUpCarousel: Int,
        isPromoted: Boolean
    ) {
        val event = create(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item, navFrom)
        event[UsageEvent.CommonEventData.page_num] = positionInRoundUpCarousel
        event[UsageEvent.CommonEventData.promoted] = isPromoted
        bookmarksTab?.let { event[UsageEvent.CommonEventData.target_id] = it }
        event.submit()
    }

    /** Sends the exit event of an item's custom tab with the time spent reading it. */
    @JvmStatic
    fun trackTabHidden(
        feedItem: FeedItem,
        section: Section,
        isRead: Boolean,
        type: Int,
        pageProgressed: Int,
        timeSpendOnPage: Long,
        navFrom: String?,
        bookmarksTab: String?,
        isBook: Boolean,
        positionInRoundUpCarousel: Int,
        isPromoted: Boolean
    ) {
        val event = create(UsageEvent.EventCategory.item, UsageEvent.EventAction.exit, section, feedItem, navFrom)
        event[UsageEvent.CommonEventData.time_spent] = timeSpendOnPage
        event[UsageEvent.CommonEventData.page_num] = positionInRoundUpCarousel
        event[UsageEvent.CommonEventData.promoted] = isPromoted
        bookmarksTab?.let { event[UsageEvent.CommonEventData.target_id] = it }
        event.submit()
    }

    /** A tap_share event for a feed of [feedType], opened from [navFrom]. */
    @JvmStatic
    fun createShareTapEvent(feedType: String?, navFrom: String?): UsageEvent {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_share, UsageEvent.EventCategory.item)
        event[UsageEvent.CommonEventData.type] = feedType
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        return event
    }
}
