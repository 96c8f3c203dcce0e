/*
 * Reads the stored branch properties through the injected provider and submits enter and exit
 * usage events for the first-launch recommended-follow screen. Both events share the
 * branch_firstlaunch category, the recommended_follow type and a nav_from value of firstlaunch.
 */
package flipboard.activities

import android.content.Context
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchProvider
import com.flipboard.data.models.BranchProperties
import flipboard.toolbox.usage.UsageEvent

/**
 * ViewModel used and controlled by the [RecommendedFollowActivity],
 * allows accessing stored branch properties and logs usage events.
 */
class RecommendedFollowViewModel(
        private val branchProvider: BranchProvider
) : ViewModel() {

    /**
     * A null result here makes the activity finish with a failure result.
     */
    fun getBranchProperties(context: Context): BranchProperties? {
        return branchProvider.getStoredProperties(context)
    }

    fun logEnter() {
        val event = UsageEvent.create(
                UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.branch_firstlaunch
        )
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.recommended_follow
        event[UsageEvent.CommonEventData.nav_from] = "firstlaunch"
        event.submit()
    }

    fun logExit(success: Boolean) {
        val event = UsageEvent.create(
                UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.branch_firstlaunch
        )
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.recommended_follow
        // The exit event encodes the outcome as 1 for follow and 0 for skip.
        event[UsageEvent.CommonEventData.success] = if (success) 1 else 0
        event[UsageEvent.CommonEventData.nav_from] = "firstlaunch"
        event.submit()
    }
}
