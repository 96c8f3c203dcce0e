/*
 * Decides when to show app-update, rate-me, relogin, profile-privacy, make-public and
 * email-confirmation prompts and builds their dialogs. Version checks compare the parsed running
 * version with the config's latest and minimum versions. showRatePromptIfDue combines those checks
 * with launch counts and timestamps kept in shared preferences to show the update dialog or set
 * UserEngagement's pending flag. The other entry points build AlertDialogFragment,
 * MaterialAlertDialogBuilder or ActionDialog instances and attach this package's listeners and
 * consumers, which carry the follow-up requests and usage events.
 */
package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import app.messaging.NoOpConsumer
import app.startup.UserEngagement
import app.startup.setTitleRes
import dialogs.AlertDialogFragment
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.ActivityResultListener
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.ActionDialog
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.FlipLogger
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.RxUtils
import dk.StringFormatter
import res.StringIds
import time.DurationUtil
import app.feed.item.SourceService

object UpdateAndRatePrompts {
    /**
     * Recomputed from the version name on every read; nothing is cached.
     */
    private val currentVersionCode: Long
        get() {
            val flipboardManager = FlipboardManager.instance
            return flipboardManager.parseVersionCode(flipboardManager.versionName)
        }

    /**
     * False when the config has no latest version; otherwise true only when the parsed latest is
     * strictly greater, so running exactly the latest returns false.
     */
    private fun isBelowLatestVersion(versionCode: Long): Boolean {
        val configManager = ConfigManager.config
        val appLatestVersion  = configManager.appLatestVersion
        val shouldShowUpdate: Boolean
        shouldShowUpdate = if (appLatestVersion != null) {
            FlipboardManager.instance.parseVersionCode(appLatestVersion) > versionCode
        } else {
            false
        }
        return shouldShowUpdate
    }

    /**
     * Same rule against the minimum version; true here makes the update dialog forced and lets
     * UpdateAppDialogListener finish the activity on cancel.
     */
    internal fun isBelowMinimumVersion(versionCode: Long): Boolean {
        val configManager = ConfigManager.config
        val appMinimumVersion = configManager.appMinimumVersion
        val shouldLimitVersion: Boolean

        shouldLimitVersion = if (appMinimumVersion != null) {
            FlipboardManager.instance.parseVersionCode(appMinimumVersion) > versionCode
        } else {
            false
        }

        return shouldLimitVersion
    }


    fun promptRelogin(
        activity: FlipboardActivity,
        serviceId: String?,
        sectionId: String?,
        message: String?,
        keepActivityOpen: Boolean
    ) {
        val flipboardManager = FlipboardManager.instance
        val logger = flipboardManager.logger

        if (logger.isEnabled) {
            Log.d(
                if (logger == FlipLogger.main) FlipLogger.tagPrefix() else FlipLogger.tagPrefix() + ": " + logger.name,
                "relogin " + serviceId + ", isReloggingIn=" + flipboardManager.isReloggingIn
            )
        }

        // At most one relogin dialog at a time: nothing happens when serviceId is null or a
        // relogin is already in progress.
        if (serviceId != null && !flipboardManager.isReloggingIn) {
            val service = flipboardManager.getConfigService(serviceId)
            // Returning here leaves the flag unset, so a later call can still prompt; the config
            // service lookup above has already run.
            if (!activity.isFragmentsResumed) return
            // Set before the dialog exists; ReloginDialogListener clears it on negative, cancel or
            // when the login result arrives.
            flipboardManager.isReloggingIn = true
            val dialog = AlertDialogFragment()
                .apply {
                    // Clicks and outside touches do not close the dialog, so it goes away only
                    // through the listener's own dismiss calls.
                    setDismissOnClick(false)
                    setCancelableOnTouchOutside(false)
                    // A caller-supplied message wins; otherwise the relogin template is filled
                    // with the service's name.
                    setMessage(
                        message ?: StringFormatter.format(
                            flipboardManager.applicationContext.getString(StringIds.relogin_message),
                            service.name
                        )
                    )
                    setNegativeText(StringIds.cancel)
                    setPositiveText(StringIds.ok)
                    setListener(
                        ReloginDialogListener(
                            flipboardManager,
                            keepActivityOpen,
                            activity,
                            serviceId,
                            sectionId
                        )
                    )
                }

            dialog.show(activity.supportFragmentManager, "relogin")
        }
    }


    /**
     * True once rate_me_shown_count has reached the config's maxTimesToDisplayRateMe, e.g. count 3
     * with max 3; showRatePromptIfDue treats true as a reason not to prompt.
     */
    fun shouldShowRateMe(sharedPref: SharedPreferences): Boolean {
        return sharedPref.getInt(
            "rate_me_shown_count",
            0
        ) >= ConfigManager.config.maxTimesToDisplayRateMe
    }

    fun showRatePromptIfDue(activity: Activity) {
        val flipboardManager = FlipboardManager.instance
        val launch = flipboardManager.getLaunchCount()
        val configSetting = ConfigManager.config
        val time = System.currentTimeMillis()
        val sharedPref = flipboardManager.preferences

        // Read once, before the update branch may rewrite rate_time, so the rate branch below
        // still sees the earlier value in this call. The key is shared, so an update alert also
        // pushes back later rate prompts.
        val lastAlert = sharedPref.getLong("rate_time", 0)
        val updateAlertCount = sharedPref.getInt("update_alert_count", 0)
        // A maxUpdateAlerts of zero or less is never reached, so update alerts are unlimited; with
        // 3, a stored count of 3 stops further alerts.
        val reachedMaxUpdateAlert = configSetting.maxUpdateAlerts in 1..updateAlertCount
        val currentVersionCode = currentVersionCode

        // update
        if (!reachedMaxUpdateAlert
            && (lastAlert < time - 24 * 60 * 60 * 1000)
            && (launch > configSetting.minLaunchesToDisplayUpdate)
            && (isBelowLatestVersion(currentVersionCode) || isBelowMinimumVersion(
                currentVersionCode
            ))
        ) {
            // Reached when under the alert cap, more than 86,400,000 ms (one day) after rate_time,
            // with launches above minLaunchesToDisplayUpdate and the version below latest or
            // minimum. The time and the incremented count are saved before the dialog shows.
            sharedPref.edit().putLong("rate_time", time)
                .putInt("update_alert_count", updateAlertCount + 1).apply()
            showUpdateAppDialog(activity)
        }

        // rate
        var prompt = false
        val isHappyUser = UserEngagement.isHappyUser

        // Rate logic runs only when the config has a rating URL; otherwise prompt stays false.
        if(configSetting.appRatingURL!= null){
            val rateState = sharedPref.getString("rate_state", null)
            val launchWhenRateMeLastAlerted = sharedPref.getInt(
                "rate_launch",
                0
            )
            // Rated means a stored yes or no answer, or any rateMeReply on the current user; a
            // stored later does not count.
            val rated = (rateState != null && (rateState == "no" || rateState == "yes")) || flipboardManager.currentUser.rateMeReply != null
            if ((rated || shouldShowRateMe(sharedPref))) {
                prompt = false
            } else if (lastAlert == 0L) {
                sharedPref.edit().putInt("rate_launch", launch)
                    .putLong("rate_time", time).apply()
            } else if ((rateState != "later" || (time >= lastAlert + DurationUtil.toMillis(configSetting.minTimeToDisplayRateMeAfterRateLater)))
                && (time >= lastAlert + DurationUtil.toMillis(configSetting.minTimeToDisplayRateMe))
                && (launch >= (launchWhenRateMeLastAlerted + configSetting.minLaunchesToDisplayRateMe))
                && isHappyUser
            ) {
                // Needs all of: if the last answer was later, minTimeToDisplayRateMeAfterRateLater
                // elapsed; minTimeToDisplayRateMe elapsed since rate_time; launches at least
                // rate_launch plus minLaunchesToDisplayRateMe; and a happy user. Example:
                // rate_launch 10 with a minimum of 5 needs launch 15.
                prompt = true
            }
        }

        if (prompt) {
            // Only a flag is set; no rate dialog is built in this method.
            UserEngagement.setPendingFlag(true)
        }
    }

    /**
     * Kotlin default arguments are not visible from Java without JvmOverloads, so this gives Java
     * callers a three-argument entry that starts login with no result callback.
     */
    @JvmStatic
    fun startServiceLogin(flipboardActivity: FlipboardActivity, serviceId: String, navFrom: String) {
        startServiceLoginActivity(flipboardActivity, serviceId, navFrom)
    }

    /**
     * 开始登录
     *
     */
    @JvmStatic
    fun startServiceLoginActivity(
        flipboardActivity: FlipboardActivity,
        serviceId: String,
        navFrom: String,
        sectionId: String? = null,
        requestCode: Int? = null,
        listener: ActivityResultListener? = null
    ) {
        // The first two SourceService names open GenericFragmentActivity screens, the second also
        // passing the service ID; every other service goes to ServiceLoginActivity with its ID,
        // origin and optional section.
        val intent = if (serviceId == SourceService.mastodon.name) {
            GenericFragmentActivity.createIntent(
                flipboardActivity,
                "Mastodon (beta)",
                28,
                navFrom
            )
        } else if (serviceId == SourceService.pixelfed.name) {
            GenericFragmentActivity.createIntent(
                flipboardActivity,
                "Pixelfed (beta)",
                29,
                navFrom
            ).apply {
                putExtra("extra_service_id", serviceId)
            }
        } else {
            Intent(flipboardActivity, ServiceLoginActivity::class.java)
                .apply {
                    putExtra("service", serviceId)
                    putExtra("extra_usage_login_opened_from", navFrom)
                    if (sectionId != null) putExtra("extra_entry_section_id", sectionId)
                }
        }

        // The callback is registered only when both requestCode and listener are given; with just
        // one, the activity starts plainly and no result is delivered.
        if (requestCode != null && listener != null) {
            flipboardActivity.startActivityWithCallback(intent, requestCode, listener)
        } else {
            flipboardActivity.startActivity(intent)
        }
    }







    /**
     * Asks the user to confirm a privacy change, then sends it. onUpdateBegin runs on confirm,
     * onUpdateEnd after the request finishes either way, and onUpdateCancel on the negative
     * button, on cancel, or when the request fails through ProfileUpdateErrorConsumer.
     */
    fun showProfilePrivacyDialog(
        context: Context,
        isPrivate: Boolean,
        onUpdateBegin: () -> Unit,
        onUpdateEnd: () -> Unit,
        onUpdateCancel: () -> Unit,
    ) {
        // Already in the requested state: returns with no dialog and calls no callback.
        if (FlipboardManager.instance.currentUser.privateProfile == isPrivate) {
            return
        }

        val builder = MaterialAlertDialogBuilder(context).apply {
            setTitleRes(
                if (isPrivate) StringIds.make_profile_private_title else StringIds.make_profile_public_title
                )
            setMessage(if (isPrivate) StringIds.make_profile_private_message else StringIds.make_profile_public_message)
            setPositiveButton(
                if(isPrivate) StringIds.make_profile_private_confirm else StringIds.ok
            ) { _, _ ->
                onUpdateBegin.invoke()
                // Background request with main-thread results; ProfileUpdateSuccessConsumer throws
                // on an unsuccessful reply, which doOnError then handles, and doFinally runs
                // onUpdateEnd after either outcome.
                RxUtils.observeOnMainThread(
                    RxUtils.subscribeInBackground(
                        FlipboardManager.instance.flapClient
                            .api
                            .updateProfilePrivacy(isPrivate)
                    )
                )
                    .doOnNext(ProfileUpdateSuccessConsumer)
                    .doOnError(ProfileUpdateErrorConsumer(onUpdateCancel, context))
                    .doFinally { onUpdateEnd.invoke() }
                    .subscribe(NoOpConsumer())
            }
            setNegativeButton(
                StringIds.cancel
            ) { _, _ ->
                onUpdateCancel.invoke()
            }
            // A back press or outside tap is handled like the negative button.
            setOnCancelListener { onUpdateCancel.invoke() }
        }
        builder.show()
    }

    /**
     * Builds the update dialog together with an exit usage event that starts with success 0;
     * UpdateAppDialogListener sets it to 1 on the positive button and submits it on dismiss.
     */
    fun showUpdateAppDialog(activity: Activity) {
        val upgradeDialog = AlertDialogFragment()
        // configSetting holds the current version code, handed to the listener so it can check the
        // minimum version again on cancel.
        val configSetting = currentVersionCode
        UsageEvent.create(EventAction.exit, EventCategory.alert)
            .apply {
                set(CommonEventData.type, "update_app")
                set(CommonEventData.success, 0)
                upgradeDialog.setListener(UpdateAppDialogListener(activity, this, configSetting))
                upgradeDialog.setPositiveText(StringIds.update_app_confirm)

                // Below the minimum version the dialog gets no negative button and the event is
                // tagged forced; cancelling then finishes the activity in the listener.
                if (isBelowMinimumVersion(configSetting)) {
                    set(CommonEventData.display_style, "forced")
                } else {
                    upgradeDialog.setNegativeText(StringIds.cancel)
                }

                upgradeDialog.setMessage(StringIds.update_app_message)
                // The cast throws if activity isn't a FlipboardActivity.
                upgradeDialog.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
            }
    }

    /**
     * Display alert to user to opt into a public profile.
     *
     * @param activity FlipboardActivity
     * @param forReason Reason why user needs to make a profile public.
     */
    fun showMakeProfilePublicDialog(activity: FlipboardActivity, forReason: String) {
        // forReason picks the title: comment, flip, or the generic title for any other value,
        // including an unknown one.
        val dialog = AlertDialogFragment().apply {
            setTitle(
                if (forReason == "comment") StringIds.make_public_for_comment_title
                else if (forReason == "flip") StringIds.make_public_for_flip_title
                else StringIds.make_public_title
            )
            setMessage(StringIds.make_public_message)
            setPositiveText(StringIds.make_public_confirm)
            setNegativeText(StringIds.not_now)
            setListener(MakePublicDialogListener(this))
        }
        dialog.showIfActive(activity, "make_profile_public")
    }

    fun showConfirmEmailDialog(
        activity: FlipboardActivity,
        sectionId: String?,
        sectionTitle: String?,
        emailAddress: String?,
        forReason: String,
        navFrom: String
    ) {
        // Null or empty address: explain that an email is needed and offer support instead of
        // sending a confirmation.
        if (emailAddress == null || emailAddress.isEmpty()) {
            val emailDialog = AlertDialogFragment()
            emailDialog.setMessage(
                if (forReason == "comment") StringIds.require_email_for_comment_message
                else if (forReason == "flip") StringIds.require_email_for_flip_message
                else StringIds.require_email_message
            )
            emailDialog.setPositiveText(StringIds.require_email_confirm)
            emailDialog.setNegativeText(StringIds.not_now)
            emailDialog.setListener(RequireEmailDialogListener(activity))
            emailDialog.showIfActive(activity, "require_email")

            UsageEvent.create(EventAction.display, EventCategory.general)
                .set(CommonEventData.type, "require_email")
                .set(CommonEventData.section_id, sectionId)
                .set(CommonEventData.nav_from, navFrom)
                .submit()
        } else {
            // The chosen message is formatted with the address and sectionTitle, which may be
            // null.
            val actionDialog = ActionDialog.Builder.build(
                activity,
                activity.getString(StringIds.confirm_email_header_title),
                activity.getString(
                    if (forReason == "comment") StringIds.confirm_email_for_comment_message
                    else if (forReason == "flip") StringIds.confirm_email_for_flip_message
                    else StringIds.confirm_email_message,
                    emailAddress,
                    sectionTitle
                )
            )
            // Send runs ConfirmEmailAction, which starts the email update request; not-now only
            // logs a usage event.
            actionDialog.setPrimaryActionRes(
                StringIds.send,
                ConfirmEmailAction(emailAddress, activity, sectionId, navFrom)
            )
            actionDialog.setSecondaryActionRes(
                StringIds.not_now,
                ConfirmEmailNotNowAction(sectionId, navFrom)
            )
            actionDialog.show()
            // Logged right after show is called; the require-email branch logs the same fields
            // with type require_email.
            UsageEvent.create(EventAction.display, EventCategory.general)
                .set(CommonEventData.type, "confirm_email")
                .set(CommonEventData.section_id, sectionId)
                .set(CommonEventData.nav_from, navFrom)
                .submit()
        }
    }
}
