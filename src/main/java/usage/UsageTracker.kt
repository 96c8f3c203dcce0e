package usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Builds usage events about a section and one of its items. */
object UsageTracker {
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
}
