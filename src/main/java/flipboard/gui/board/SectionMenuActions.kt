/*
 * Top-level helpers for section menu actions that each submit usage events: one logs a magazine
 * edit tap with its navigation source and any added topic ids, the other opens the group members
 * bottom sheet, turns touch interception off until the sheet is dismissed and logs two events.
 */
package flipboard.gui.board

import app.community.GroupContributorsView
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import usage.UsageTracker

fun logMagazineEdit(section: Section, navFrom: String, addedTopicInfo: List<TopicInfo>? = null) {
    val event = UsageTracker.createEvent(
        UsageEvent.EventCategory.magazine,
        UsageEvent.EventAction.tap_edit,
        section,
        null,
        null
    )
    event.set(CommonEventData.nav_from, navFrom)
    // With no topic list no target_id is set; otherwise remote ids are comma-joined, e.g. "a" and
    // "b" give "a,b".
    if (addedTopicInfo != null)
        event.set(CommonEventData.target_id, addedTopicInfo.joinToString(",") { it.remoteid })
    event.submit()
}

fun showViewAllMembers(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    val sheet = flipboardActivity.bottomSheetLayout
    // The sheet peeks at two thirds of its height, e.g. 900 px gives 600f.
    sheet.setPeekSheetTranslation(sheet.height * 2f / 3f)
    sheet.showWithSheetView(GroupContributorsView(flipboardActivity, section).getView())
    // Touch interception is turned off below and restored by this listener when the sheet is
    // dismissed.
    sheet.addOnSheetDismissedListener { flipboardActivity.restoreTouchState() }
    flipboardActivity.updateTouchInterception(false, false)

    // Submitted before the click event, so opening the sheet sends a fast section switch event and
    // then a view_all_members click.
    logFastSectionSwitch(section)

    val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
    event.set(UsageEvent.CommonEventData.method, "view_all_members")
    event.set(UsageEvent.CommonEventData.type, section.feedType)
    event.set(CommonEventData.section_id, section.remoteId)
    event.set(CommonEventData.nav_from, navFrom)
    event.submit()
}

private fun logFastSectionSwitch(section: Section) {
    UsageTracker.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section, null, null).submit()
}
