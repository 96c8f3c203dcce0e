package util

import flipboard.toolbox.usage.UsageEvent

/** Shortcuts for building usage events. */
object UsageEvents {
    /** A new event of [action] in the general category; the caller sets its data and submits it. */
    @JvmStatic
    fun newEvent(action: UsageEvent.EventAction): UsageEvent = UsageEvent.create(action, UsageEvent.EventCategory.general)
}
