/*
 * Handles a Branch deep link by recording the referring link as the app-wide source on the shared
 * FlipboardManager, then logging an enter usage event for it.
 */
package app.startup

import com.flipboard.branch.BranchLinkHandler
import com.flipboard.data.models.BranchProperties
import app.startup.OnboardingPrefs
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object BranchDeepLinkHandler : BranchLinkHandler {
    override fun getSourceName(): String {
        return "branch_deep_link"
    }

    override fun handle(branchProperties: BranchProperties) {
        // The attribution is written to the shared manager instance, so it outlasts this call; the
        // source name matches what getSourceName returns.
        FlipboardManager.instance.run {
            sourceName = "branch_deep_link"
            sourceVersion = branchProperties.referringLink
        }
        // The method field is new_user when OnboardingPrefs.isOnboardingStartState is false and
        // existing_user when it is true; url and section_id come from the link.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.branch_deep_link)
            .set(UsageEvent.CommonEventData.method, if(!OnboardingPrefs.isOnboardingStartState) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user)
            .set(UsageEvent.CommonEventData.url, branchProperties.referringLink)
            .set(UsageEvent.CommonEventData.section_id, branchProperties.remoteId)
            .submit()
    }
}
