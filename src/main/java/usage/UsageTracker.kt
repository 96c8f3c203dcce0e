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
}
