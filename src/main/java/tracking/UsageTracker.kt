package tracking

import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of app entry points and prompts.
 */
object UsageTracker {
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
}
