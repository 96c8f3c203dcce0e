/*
 * Runs when the confirm-email dialog's not-now action is chosen and only logs a click event with
 * method tap_not_now and type confirm_email, carrying the section ID and navigation source, either
 * of which may be null.
 */
package flipboard.service

import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

internal class ConfirmEmailNotNowAction(
    private val sectionId: String?,
    private val navFrom: String?
): Function0<Unit> {
    override fun invoke() {
        UsageEvent.create(EventAction.click, EventCategory.general)
            .set(CommonEventData.method, "tap_not_now")
            .set(CommonEventData.type, "confirm_email")
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.nav_from, navFrom)
            .submit()

    }
}
