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

    /** Follows every picked topic for the current user and clears the picks. */
    fun commit(activity: FlipboardActivity, navFrom: String) {
        val user = FlipboardManager.instance.currentUser
        for (topic in topics) {
            user.followSection(Section(topic.remoteid, topic.feedType, topic.title, topic.service, null, false), true, true, navFrom, null, null, null)
        }
        topics = emptyList()
    }

    /** Ends first launch: commits the picks and opens home in place of the picker. */
    fun navigateAfterPicker(activity: FlipboardActivity, navFrom: String?) {
        commit(activity, activity.getScreenName())
        FlipboardManager.instance.clearFirstLaunch()
        activity.startActivity(LaunchActivity.createIntent(activity, navFrom ?: "firstlaunch"))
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
