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
}
