/*
 * Submits one exit usage event when the like-feedback snackbar is dismissed, recording how long it
 * was shown and whether it was accepted.
 */
package flipboard.util

import com.google.android.material.snackbar.Snackbar
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref

class LikeFeedbackSnackbarCallback constructor(
    private val startTime: Long,
    private val accepted: Ref.BooleanRef
) : Snackbar.Callback() {

    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        super.onDismissed(transientBottomBar, event)
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        usageEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.direct_response
        usageEvent[UsageEvent.CommonEventData.display_style] = UsageEvent.DisplayStyle.snackbar
        usageEvent[UsageEvent.CommonEventData.item_type] = UsageEvent.ItemType.like_feedback_snackbar
        // Elapsed milliseconds since startTime; for example, shown at 10000 and dismissed at 11500
        // gives 1500.
        usageEvent[UsageEvent.CommonEventData.time_spent] = System.currentTimeMillis() - startTime
        // accepted is a shared reference read at dismissal time, so whatever set it earlier
        // decides; target_id is left out when it is false.
        if (accepted.element) {
            usageEvent[UsageEvent.CommonEventData.target_id] = UsageEvent.TargetId.accept
        }
        usageEvent.submit()
    }
}
