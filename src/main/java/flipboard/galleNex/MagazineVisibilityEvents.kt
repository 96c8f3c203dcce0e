package flipboard.galleNex

import flipboard.service.MagazineVisibility
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/**
 * Logs the creation of a magazine with its [visibility]; [success] is 1 when the server took it,
 * else 0. [descriptionLength], [magazineId] and [magazineName] are sent when known.
 */
fun submitMagazineVisibilityEvent(
    visibility: MagazineVisibility,
    success: Int,
    navFrom: String?,
    descriptionLength: Int?,
    magazineId: String? = null,
    magazineName: String? = null
) {
    val event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
    event.set(CommonEventData.magazine_type, visibility.key)
    event.set(CommonEventData.success, success)
    event.set(CommonEventData.nav_from, navFrom)
    descriptionLength?.let { event.set("description_length", it) }
    magazineId?.let { event.set(CommonEventData.magazine_id, it) }
    magazineName?.let { event.set(CommonEventData.magazine_name, it) }
    event.submit()
}
