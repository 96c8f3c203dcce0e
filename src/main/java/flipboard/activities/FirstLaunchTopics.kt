package flipboard.activities

import app.startup.FirstLaunchManager
import app.startup.IntentNavigator
import app.startup.OnboardingPrefs
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The topics picked during first launch (topic picker, recommended follow), kept until they are
 * committed as follows of the current user.
 */
object FirstLaunchTopics {
    var topics: List<TopicInfo> = emptyList()

    fun setSelectedTopics(selected: List<TopicInfo>) {
        topics = selected
    }

    /**
     * Follows every picked topic for the current user, clears the picks and ends first launch:
     * home opens in place of [activity] (the last first-launch screen, e.g. the recommended follow).
     */
    fun commit(activity: FlipboardActivity, navFrom: String) = finishFirstLaunch(activity, navFrom, navFrom)

    /** Ends first launch from the picker: commits the picks and opens home in place of the picker. */
    fun navigateAfterPicker(activity: FlipboardActivity, navFrom: String?) =
        finishFirstLaunch(activity, activity.getScreenName(), navFrom ?: "firstlaunch")

    private fun finishFirstLaunch(activity: FlipboardActivity, followNavFrom: String, homeNavFrom: String) {
        val user = FlipboardManager.instance.currentUser
        for (topic in topics) {
            user.followSection(Section(topic.remoteid, topic.feedType, topic.title, topic.service, null, false), true, true, followNavFrom, null, null, null)
        }
        topics = emptyList()
        FlipboardManager.instance.clearFirstLaunch()
        activity.startActivity(LaunchActivity.createIntent(activity, homeNavFrom))
        activity.finish()
    }

    /** The cover comes first while onboarding is in its start state. */
    fun shouldShowIntro(): Boolean = OnboardingPrefs.isOnboardingStartState

    fun showIntro(activity: FlipboardActivity, navFrom: String?) {
        activity.startActivity(IntentNavigator.firstLaunchIntent(activity, navFrom ?: "firstlaunch"))
    }

    /** Reports leaving the topic picker, as a new or an existing user. */
    fun logExitEvent(existingUser: Boolean, navFrom: String?) {
        FirstLaunchManager.createCategorySelectorEvent(UsageEvent.EventAction.exit)
            .set(UsageEvent.CommonEventData.method, if (existingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
