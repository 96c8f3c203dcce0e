/*
 * Receives the broadcast for a widget pin request and submits a general exit usage event of type
 * pin_widget_to_home with success set to 1.
 */
package flipboard.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

class FlipboardWidgetPinBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general).let {
            it[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.pin_widget_to_home
            it[UsageEvent.CommonEventData.success] = 1
            it.submit()
        }
    }
}
