/*
 * Runs first-launch chores: choosing which startup dialog to show, seeding default sections from
 * the first-launch config, and building and submitting usage events for the sign-in flow.
 * showStartupDialogs shows at most one of an invite dialog or a smartlink dialog, each clearing
 * its own flag so it appears once. The incompatibility check in showAfterDelay runs either after
 * the user confirms that dialog or, when neither dialog applies, directly. That check is gated by
 * the in-memory warningShown flag and by the preference timestamps kept by tryMarkWarned. The
 * event helpers share getSignUpMethod to fill the method field, and submitExitEvent reads and then
 * clears DeepLinkAttribution state.
 */
package app.startup

import android.text.format.DateUtils
import androidx.fragment.app.DialogFragment
import app.startup.SignInManager.SignInMethod
import app.startup.SignInManager.UserCredential
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import launch.LengthenUrlSubject
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import res.StringIds

object FirstLaunchManager {
    /**
     * Set before the delayed check is posted, so repeat calls while it is set do nothing and queue
     * no extra checks. It is reset only when the activity wasn't resumed at run time, which lets a
     * later call try again.
     */
    private var warningShown: Boolean = false

    // Allows a warning at most once a week per key and at most once a day overall.
    private fun tryMarkWarned(key: String): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val lastWarned = FlipboardManager.instance.preferences.getLong("warned_$key", 0)
        // A stored 0 means this key has never warned.
        if (lastWarned > 0 && currentTimeMillis < lastWarned + DateUtils.WEEK_IN_MILLIS) {
            return false
        }
        val lastWarnedAny = FlipboardManager.instance.preferences.getLong("warned_last", 0)
        // This day is shared by every key.
        if (lastWarnedAny > 0 && currentTimeMillis < lastWarnedAny + DateUtils.DAY_IN_MILLIS) {
            return false
        }
        // Both timestamps are written in one edit, and only once both gates pass, so a refused
        // call leaves preferences unchanged; apply() saves asynchronously.
        val edit = FlipboardManager.instance.preferences.edit()
        edit.putLong("warned_last", currentTimeMillis)
        edit.putLong("warned_$key", currentTimeMillis)
        edit.apply()
        return true
    }

    /**
     * Schedules the incompatibility check after delay milliseconds. The alert appears only if the
     * activity is still resumed, the screen check fails and tryMarkWarned allows the compat key.
     */
    private fun showAfterDelay(activity: FlipboardActivity, delay: Long) {
        if (!warningShown) {
            warningShown = true
            FlipboardManager.instance.postDelayedFunction(delay) {
                // A paused activity gets no dialog, and clearing the flag lets the next
                // showStartupDialogs call retry.
                if (!activity.isResumed()) {
                    warningShown = false
                } else if (!FlipboardManager.instance.isScreenOk() && tryMarkWarned("compat")) {
                    val alertDialogFragment = AlertDialogFragment()
                    alertDialogFragment.setPositiveText(StringIds.okButton)
                    alertDialogFragment.setMessage(StringIds.incompatibleMessage)
                    alertDialogFragment.show(
                        activity.getSupportFragmentManager(),
                        "incompatible"
                    )
                }
            }
        }
    }

    /**
     * Picks one startup dialog by priority: the invite intent extra first, then the smartlink
     * preference flag, otherwise the compat check after 1500 ms. Both dialogs start the shorter
     * 300 ms check only from their positive button, so the compat check waits until the user
     * confirms them.
     */
    @JvmStatic
    fun showStartupDialogs(activity: FlipboardActivity) {
        val intent = activity.getIntent()
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // The extra is removed so the same intent doesn't show the invite dialog again if this
            // runs a second time for the activity.
            intent.removeExtra("extra_show_invite_dialog")
            val alertDialogFragment = AlertDialogFragment()
            alertDialogFragment.setTitle(StringIds.inviteTitle)
            alertDialogFragment.setMessage(StringIds.inviteMessage)
            alertDialogFragment.setPositiveText(StringIds.okButton)
            alertDialogFragment.setCancelableOnTouchOutside(false)
            alertDialogFragment.setListener(object : DialogListenerAdapter() {
                override fun onPositive(dialogFragment: DialogFragment) {
                    showAfterDelay(activity, 300)
                }
            })
            alertDialogFragment.show(activity.getSupportFragmentManager(), "account_required")
        } else if (FlipboardManager.instance.preferences.getBoolean(
                "show_firstlaunch_smartlink_message",
                false
            )
        ) {
            // The flag is removed before the dialog is shown, making the smartlink message a
            // one-time display.
            val edit = FlipboardManager.instance.preferences.edit()
            edit.remove("show_firstlaunch_smartlink_message")
            edit.apply()
            val smartlinkDialog = AlertDialogFragment()
            smartlinkDialog.setTitle(StringIds.smartlinkTitle)
            smartlinkDialog.setMessage(StringIds.smartlinkMessage)
            smartlinkDialog.setPositiveText(StringIds.okButton)
            smartlinkDialog.setCancelableOnTouchOutside(false)
            smartlinkDialog.setListener(object : DialogListenerAdapter() {
                override fun onPositive(dialogFragment: DialogFragment) {
                    showAfterDelay(activity, 300)
                }
            })
            smartlinkDialog.show(
                activity.getSupportFragmentManager(),
                "smartlink_message"
            )
        } else {
            showAfterDelay(activity, 1500)
        }
    }


    /**
     * Adds each default section from the first-launch config to the current user in list order;
     * nothing happens if the config or its list is null. Only the last section passes true as the
     * fourth argument (i == size - 1); for example, with three sections only index 2 does.
     */
    fun addDefaultSections() {
        val firstLaunchConfig = LengthenUrlSubject.getConfigFirstLaunch()

        if (firstLaunchConfig != null) {
            val defaultSections = firstLaunchConfig.TopicPickerDefaultSections

            if (defaultSections != null) {
                val currentUser = FlipboardManager.instance.currentUser
                val size = defaultSections.size

                defaultSections.forEachIndexed { i, firstRunSection ->
                    currentUser.addSectionAt(
                        Section(firstRunSection, firstRunSection.title),
                        -2,
                        true,
                        i == size - 1,
                        "firstlaunch",
                        null,
                        null as String?
                    )
                }
            }
        }
    }

    /**
     * Shows a no-network alert and returns true when offline; otherwise returns false without any
     * UI, letting the caller tell whether the alert was shown.
     */
    fun showNoNetworkDialog(activity: FlipboardActivity): Boolean {
        if (!FlipboardManager.instance.networkManager.isOnline) {
            val alertDialogFragment = AlertDialogFragment()
            alertDialogFragment.setTitle(StringIds.noNetworkTitle)
            alertDialogFragment.setMessage(StringIds.noNetworkMessage)
            alertDialogFragment.setPositiveText(StringIds.okButton)
            alertDialogFragment.show(activity.getSupportFragmentManager(), "no_network")
            return true
        }
        return false
    }

    /**
     * Builds but does not submit a firstlaunch category-selector event. nav_from is home_carousel
     * while onboarding is in its start state, and firstlaunch otherwise.
     */
    fun createCategorySelectorEvent(eventAction: EventAction): UsageEvent {
        val event = UsageEvent.create(eventAction, EventCategory.firstlaunch)
        event.set<EventDataType>(UsageEvent.CommonEventData.type, EventDataType.category_selector)
        event.set<MethodEventData>(UsageEvent.CommonEventData.method, getSignUpMethod())
        event.set<String>(
            UsageEvent.CommonEventData.nav_from,
            if (OnboardingPrefs.isOnboardingStartState) "home_carousel" else "firstlaunch"
        )
        return event
    }

    /**
     * Returns unknown when the user has no uid; with a uid, returns anonymous_user if logged out
     * and existing_user otherwise.
     */
    fun getSignUpMethod(): MethodEventData {
        val currentUser = FlipboardManager.instance.currentUser
        return if (currentUser.hasUid()) {
            if (currentUser.isLoggedOut) MethodEventData.anonymous_user else MethodEventData.existing_user
        } else {
            MethodEventData.unknown
        }
    }

    fun submitEnterEvent(
        isOnboarding: Boolean,
        page: String,
        navFrom: String,
        category: EventCategory
    ) {
        val event = UsageEvent.create(EventAction.enter, category)
        // While onboarding, nav_from is fixed to continue and method to unknown, ignoring navFrom
        // and the user state.
        event.set<Any>(UsageEvent.CommonEventData.nav_from, if (isOnboarding) "continue" else navFrom)
        event.set<Any>(UsageEvent.CommonEventData.method, if (isOnboarding) MethodEventData.unknown else getSignUpMethod())
        event.set<EventDataType>(UsageEvent.CommonEventData.type, EventDataType.connect)
        event.set<String>(UsageEvent.CommonEventData.url, page)
        event.submit(true)
    }

    fun submitExitEvent(
        isOnboarding: Boolean,
        eventCategory: EventCategory,
        page: String,
        navFrom: String,
        signInMethod: SignInMethod?,
        loggedIn: Boolean,
        userCredential: UserCredential?,
        success: Int
    ) {
        val event = UsageEvent.create(EventAction.exit, eventCategory)
        event.set<Any>(UsageEvent.CommonEventData.nav_from, if (isOnboarding) "continue" else navFrom)
        // The method depends on success first. For 0 it follows the same onboarding rule as the
        // enter event. For any other value it is new_user when not logged in and existing_user
        // when logged in; for example, success 1 with loggedIn false gives new_user.
        event.set<Any>(UsageEvent.CommonEventData.method, if (success == 0) if (isOnboarding) MethodEventData.unknown else getSignUpMethod() else if (!loggedIn) MethodEventData.new_user else MethodEventData.existing_user)
        event.set<SignInMethod?>(UsageEvent.CommonEventData.target_id, signInMethod)
        event.set<EventDataType>(UsageEvent.CommonEventData.type, EventDataType.connect)
        event.set<Int>(UsageEvent.CommonEventData.success, success)
        // Smart Lock details are added only for a successful exit, with item_type distinguishing a
        // saved credential from a sign-in hint.
        if (success == 1 && userCredential != null && userCredential.smartLockUsed) {
            event.set<String>(UsageEvent.CommonEventData.partner_id, "smartlock")
            event.set<Any>(UsageEvent.CommonEventData.item_type, if (userCredential.savedCredential) "saved_credential" else "sign_in_hint")
        }
        // page is the default url; a successful logged-in exit may overwrite it below with the
        // deep-link url.
        event.set<String>(UsageEvent.CommonEventData.url, page)
        if (success == 1 && loggedIn) {
            val sectionId = DeepLinkAttribution.sectionId
            if (sectionId != null) {
                event.set<String>(UsageEvent.CommonEventData.section_id, sectionId)
            }
            val sourceUrl = DeepLinkAttribution.url
            if (sourceUrl != null) {
                event.set<String>(UsageEvent.CommonEventData.url, sourceUrl)
            }
            val referUrl = DeepLinkAttribution.referUrl
            if (referUrl != null) {
                event.set<String>(UsageEvent.CommonEventData.refer_url, referUrl)
            }
            // All four attribution fields are cleared after one use, including targetUrl, which
            // isn't sent, so a later exit event doesn't report the same deep link again.
            DeepLinkAttribution.sectionId = null
            DeepLinkAttribution.url = null
            DeepLinkAttribution.referUrl = null
            DeepLinkAttribution.targetUrl = null
        }
        event.submit()
        // The Adjust event is tracked only after the usage event is submitted, and only for a
        // successful exit where loggedIn is false.
        if (!loggedIn && success == 1) {
            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    fun submitTapEvent(
        isOnboarding: Boolean,
        category: EventCategory,
        navFrom: String,
        signInMethod: SignInMethod
    ) {
        val event = UsageEvent.create(EventAction.tap_action, category)
        // Uses the same onboarding rule for nav_from and method as the enter event; target_id
        // carries the chosen sign-in method.
        event.set<Any>(UsageEvent.CommonEventData.nav_from, if (isOnboarding) "continue" else navFrom)
        event.set<Any>(UsageEvent.CommonEventData.method, if (isOnboarding) MethodEventData.unknown else getSignUpMethod())
        event.set<SignInMethod>(UsageEvent.CommonEventData.target_id, signInMethod)
        event.set<EventDataType>(UsageEvent.CommonEventData.type, EventDataType.connect)
        event.submit()
    }

}
