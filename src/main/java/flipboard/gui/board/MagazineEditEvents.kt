package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import res.StringIds

/** Label of the sheet action that edits a magazine's description. */
val titleEditDescription: Int = StringIds.edit_description

/** Tells the user a board request failed. */
fun showErrorToast(activity: FlipboardActivity) {
    activity.toastHelper.showError(activity.getString(StringIds.generic_error))
}

/** Logs an edit of a user's magazine; [success] is 1 when the server took it, else 0. */
fun submitMagazineEditEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String, success: Int) {
    val event = UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.magazine)
    event.set(CommonEventData.section_id, section.remoteId)
    event.set(CommonEventData.type, type)
    event.set(CommonEventData.method, navMethod)
    event.set(CommonEventData.nav_from, navFrom)
    event.set(CommonEventData.success, success)
    event.submit()
}
