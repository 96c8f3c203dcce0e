/*
 * Records a create_invite_link usage event each time this receiver fires, adding the package of
 * the share target picked in the system chooser when the intent carries one; nothing is recorded
 * at SDK 21 or below.
 */
package flipboard.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import flipboard.toolbox.usage.UsageEvent

class InviteBroadcastReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Same key as Intent.EXTRA_CHOSEN_COMPONENT, which the chooser fills in when a share
         * target is picked.
         */
        private const val EXTRA_CHOSEN_COMPONENT = "android.intent.extra.CHOSEN_COMPONENT"
    }

    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        if (Build.VERSION.SDK_INT > 21) {
            var chosenComponent: ComponentName? = null
            if (intent != null) {
                chosenComponent = intent.getParcelableExtra(EXTRA_CHOSEN_COMPONENT)
            }
            val usageEvent = UsageEvent.create(
                UsageEvent.EventAction.create_invite_link,
                UsageEvent.EventCategory.general
            )
            if (chosenComponent != null) {
                usageEvent.set(UsageEvent.CommonEventData.target_id, chosenComponent.packageName)
            }
            usageEvent.submit()
        }
    }
}
