package usage

import android.content.Intent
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

    /**
     * An item event (category item, action viewed) with the section, item, nav_from, method,
     * carousel position (page_num, when not -1) and promoted flag set; the caller may change the
     * category and action, sets anything else and submits it.
     */
    @JvmStatic
    fun createItemEvent(
        item: FeedItem,
        section: Section?,
        navFrom: String?,
        method: String?,
        carouselPosition: Int,
        promoted: Boolean
    ): UsageEvent {
        val event = create(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item, navFrom)
        if (method != null) {
            event[UsageEvent.CommonEventData.method] = method
        }
        if (carouselPosition != -1) {
            event[UsageEvent.CommonEventData.page_num] = carouselPosition
        }
        if (promoted) {
            event[UsageEvent.CommonEventData.promoted] = true
        }
        return event
    }

    /** Sends the item-enter event of an opened item, with the referring url when known. */
    @JvmStatic
    @JvmOverloads
    fun logItemOpened(
        item: FeedItem,
        section: Section?,
        navFrom: String?,
        method: String?,
        referrer: String?,
        carouselPosition: Int = -1,
        promoted: Boolean = false
    ) {
        val event = createItemEvent(item, section, navFrom, method, carouselPosition, promoted)
        event.event_action = UsageEvent.EventAction.enter
        if (referrer != null) {
            event[UsageEvent.CommonEventData.refer_url] = referrer
        }
        event.submit()
    }

    /**
     * Sends the item-exit event with the time spent on it. [firstView] says the item had not been
     * reported viewed yet, [viewCount] and [itemCount] are the pages seen and shown, [readerMode]
     * that reader mode was used.
     */
    @JvmStatic
    @JvmOverloads
    fun logItemClosed(
        item: FeedItem,
        section: Section?,
        firstView: Boolean,
        viewCount: Int,
        itemCount: Int,
        timeSpent: Long,
        navFrom: String?,
        method: String?,
        readerMode: Boolean = false,
        carouselPosition: Int = -1,
        promoted: Boolean = false
    ) {
        val event = createItemEvent(item, section, navFrom, method, carouselPosition, promoted)
        event.event_action = UsageEvent.EventAction.exit
        event[UsageEvent.CommonEventData.time_spent] = timeSpent
        event[UsageEvent.CommonEventData.view_count] = viewCount
        event[UsageEvent.CommonEventData.number_items] = itemCount
        if (firstView) {
            event[UsageEvent.CommonEventData.success] = 1
        }
        if (readerMode) {
            event[UsageEvent.CommonEventData.display_style] = "reader"
        }
        event.submit()
    }

    /**
     * Sends a quartile event for each of 0, 25, 50, 75 and 100 percent that [percent] has reached
     * and [milestonesReached] does not yet mark, and marks it.
     */
    @JvmStatic
    fun logMilestones(item: FeedItem, section: Section?, percent: Int, milestonesReached: BooleanArray, navFrom: String?) {
        for (i in milestonesReached.indices) {
            if (!milestonesReached[i] && percent >= i * 25) {
                milestonesReached[i] = true
                val event = createItemEvent(item, section, navFrom, null, -1, false)
                event.event_action = UsageEvent.EventAction.quartile
                event[UsageEvent.CommonEventData.type] = UsageEvent.QuartileEventData.values()[i]
                event.submit()
            }
        }
    }

    /** Sends the playback event of a video played for [playDuration] ms. */
    @JvmStatic
    fun logPlayTime(
        item: FeedItem,
        section: Section?,
        playDuration: Long,
        lastMilestone: Int,
        droppedFrames: Int,
        startMethod: String?,
        startedFromControls: Boolean,
        muted: Boolean,
        navFrom: String?,
        autoPlay: Boolean
    ) {
        val event = createItemEvent(item, section, navFrom, startMethod, -1, false)
        event.event_action = UsageEvent.EventAction.playback
        event[UsageEvent.CommonEventData.duration] = playDuration
        if (lastMilestone >= 0) {
            event["quartile"] = UsageEvent.QuartileEventData.values()[lastMilestone]
        }
        event["dropped_frames"] = droppedFrames
        event["from_controls"] = startedFromControls
        event["muted"] = muted
        event["auto_play"] = autoPlay
        event.submit()
    }

    /** Logs that the app was opened through [intent] on [sectionId]. */
    @JvmStatic
    fun trackDeepLink(intent: Intent, sectionId: String?, itemId: String?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.app)
        event.set(UsageEvent.CommonEventData.section_id, sectionId)
        event.set(UsageEvent.CommonEventData.item_id, itemId)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom ?: intent.getStringExtra("launch_from"))
        event.submit()
    }

    /** Logs that the prompt [type] was shown, with [method] saying why. */
    @JvmStatic
    fun submitPromptShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        val event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.method, method)
        event.submit()
    }

    /** Logs that the prompt [type] was accepted. */
    @JvmStatic
    fun submitPromptAccepted(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.method, method)
        event.set(UsageEvent.CommonEventData.success, 1)
        event.submit()
    }

    /** A share event for content shared into the app from [navFrom] (e.g. "other_app"), into section [sectionId] when known. */
    @JvmStatic
    fun shareToFlipboardEvent(sectionId: String?, navFrom: String?): UsageEvent {
        val event = UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.app)
        event[UsageEvent.CommonEventData.section_id] = sectionId
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        return event
    }

    /**
     * Sends an ad_placement event: the ad's index among the ads of the feed, the page it could be
     * shown from at the earliest and how many items later than that it was placed (drift).
     */
    @JvmStatic
    fun adPlacement(section: Section, adPosition: Int, minPagesBeforeShown: Int, drift: Int, ad: flipboard.model.Ad) {
        val event = create(UsageEvent.EventCategory.ad, UsageEvent.EventAction.ad_placement, section)
        event[UsageEvent.CommonEventData.ad_type] = ad.ad_type
        event[UsageEvent.CommonEventData.page_num] = adPosition
        event[UsageEvent.CommonEventData.number_items] = minPagesBeforeShown
        event[UsageEvent.CommonEventData.target_id] = drift
        event.submit()
    }
    /** A tap event in a feed of [feedType], with [target] (what was tapped) as its target id. */
    @JvmStatic
    fun forFeed(feedType: String?, target: String): UsageEvent {
        val event = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.section)
        event[UsageEvent.CommonEventData.type] = feedType
        event[UsageEvent.CommonEventData.target_id] = target
        return event
    }
    /**
     * Sends an item enter event: the item was opened from [navFrom] (by [method] when given), at
     * [position] of its section when not -1.
     */
    @JvmStatic
    fun trackOpen(item: FeedItem, section: Section?, navFrom: String?, method: String?, referrer: String?, position: Int, fromBriefing: Boolean) {
        val event = createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item, item.service)
        navFrom?.let { event[UsageEvent.CommonEventData.nav_from] = it }
        method?.let { event[UsageEvent.CommonEventData.method] = it }
        if (position >= 0) {
            event[UsageEvent.CommonEventData.page_num] = position
        }
        event.submit()
    }

    /**
     * Sends an item viewed event with the [timeSpent] on it in milliseconds and the pages of it
     * seen ([pagesViewed] of [pageCount]).
     */
    @JvmStatic
    fun trackView(item: FeedItem, section: Section?, flipped: Boolean, pagesViewed: Int, pageCount: Int, timeSpent: Long,
                  navFrom: String?, method: String?, partial: Boolean, position: Int, fromBriefing: Boolean) {
        val event = createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item, item.service)
        event[UsageEvent.CommonEventData.time_spent] = timeSpent
        event[UsageEvent.CommonEventData.view_count] = pagesViewed
        event[UsageEvent.CommonEventData.number_items] = pageCount
        navFrom?.let { event[UsageEvent.CommonEventData.nav_from] = it }
        method?.let { event[UsageEvent.CommonEventData.method] = it }
        if (position >= 0) {
            event[UsageEvent.CommonEventData.page_num] = position
        }
        event.submit()
    }
}
