package flipboard.gui.board

import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/** Logs that the customize sheet of [section] opened; target_id lists its topics' ids. */
fun trackBoardCustomizeShown(section: Section, navFrom: String, subsections: List<TopicInfo>?) {
    val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
    event[CommonEventData.section_id] = section.remoteId
    event[CommonEventData.type] = UsageEvent.EventDataType.personalize
    event[CommonEventData.nav_from] = navFrom
    event[CommonEventData.target_id] = subsections?.joinToString(",") { it.remoteid }
    event.submit()
}

/** Logs the creation of [board] of the given [type]; [success] is 1 when the server made it, else 0. */
fun trackBoardCreated(type: String, success: Int, navFrom: String, board: TocSection) {
    val event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.section)
    event[CommonEventData.section_id] = board.remoteid
    event[CommonEventData.type] = type
    event[CommonEventData.success] = success
    event[CommonEventData.nav_from] = navFrom
    event.submit()
}
