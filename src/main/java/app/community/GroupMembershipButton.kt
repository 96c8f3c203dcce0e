/*
 * Shows one TextView that switches between Join and Leave through updateButton, starting from
 * section.meta.isMember. A tap follows one of three paths. If sign-in details are pending, it
 * opens account login and, after a successful login, fetches the user's communities to set the
 * button. If the section is marked as a member, it asks for confirmation before leaving. Otherwise
 * it opens the join bottom sheet. While the button is attached, saved events for the same section
 * refresh it from isMember, and a completed leave clears isMember and posts a user-scoped update.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.R
import app.messaging.NoOpConsumer
import app.startup.SignInManager
import util.bindToActivity
import util.bindToView
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserScopedJob
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.schedulers.Schedulers
import dk.StringFormatter
import util.observeOnMain

/**
 * Join / Leave Group button which intelligently toggles its state and includes a removal dialog
 */
class GroupMembershipButton(private val activity: FlipboardActivity, section: Section, private val navFrom: String) {
    val button = LayoutInflater.from(activity).inflate(R.layout.view_group_membership_button, null) as TextView

    init {
        updateButton(section.meta.isMember)
        button.setOnClickListener {
            if (SignInManager.hasPendingAccountDetails()) {
                AccountLoginActivity.startForResult(activity, "group", hasSignupRewardEmails = false,
                        requestCode = 1337) { loginResult ->
                    if (loginResult.isSuccessful()) {
                        // Membership is found by comparing each returned community's
                        // magazineTarget with the section's magazineTarget, or with joinTarget
                        // when magazineTarget is null.
                        FlipboardManager.instance.flapClient.api.getCommunityMembersByOwner(FlipboardManager.instance.currentUser.uid).map { it.communities }.observeOnMain()
                                .doOnNext { communities ->
                                    val magazineSubscription = section.meta.magazineTarget ?: section.meta.joinTarget
                                    val inGroup = communities.any {
                                        it.magazineTarget == magazineSubscription
                                    }
                                    updateButton(inGroup)
                                }
                                .subscribe(NoOpConsumer())
                    }
                }
            } else if (section.meta.isMember) {
                showLeaveDialog(section)
            } else {
                joinGroup(section)
            }
        }
        button.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {

            override fun onViewAttachedToWindow(v: View) {
                // Keeps only SectionSaved events whose section isSameSection as this one; every
                // other event type maps to false and is dropped.
                Section.eventBus.events().bindToView(button).observeOnMain().filter {
                    when (it) {
                        is Section.SectionEvent.SectionSaved -> it.section.isSameSection(section)
                        else -> false
                    }
                }.doOnNext {
                    updateButton(section.meta.isMember)
                }.subscribe(NoOpConsumer())
            }

            override fun onViewDetachedFromWindow(v: View) {

            }

        })
    }

    /**
     * Joining is handed to the JoinGroupPrompt bottom sheet.
     */
    private fun joinGroup(section: Section) {
        JoinGroupPrompt.showBottomSheet(activity, section, navFrom)
    }

    private fun showLeaveDialog(section: Section) {
        val message = StringFormatter.format(activity.resources.getString(R.string.leave_group_prompt), section.title)

        // Confirming sends the leave request; dismissing only logs a cancel tap.
        AlertDialogFragment().apply {
            setTitle(R.string.leave_group_title)
            setMessage(message)
            setNegativeText(R.string.dismiss)
            setPositiveText(R.string.leave_group_confirm)

            setListener(object : DialogListenerAdapter() {
                override fun onPositive(dialog: DialogFragment) {
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.method, "tap_leave")
                            .set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom.toString())
                        .submit()
                    // Set only in doOnNext, so logLeaveResult in doFinally reports 1 for a
                    // completed leave and 0 after an error.
                    var success = 0
                    FlipboardManager.instance.flapClient.api.leaveCommunity(section.meta.joinTarget)
                            .subscribeOn(Schedulers.io())
                            .bindToActivity(this@GroupMembershipButton.activity)
                            .observeOnMain()
                            .doOnNext {
                                success = 1
                                // isMember is cleared before the button is redrawn, so the next
                                // tap takes the join path instead of showing this dialog again.
                                section.meta.isMember = false
                                updateButton(false)
                                // Posts a job scoped to the current user on UserSession.updates so
                                // its listeners can react to the changed membership.
                                UserSession.updates.post(UserScopedJob(FlipboardManager.instance.currentUser))
                            }
                            .doOnError {
                                this@GroupMembershipButton.activity.toastHelper.showError(
                                        this@GroupMembershipButton.activity.resources.getString(R.string.group_membership_error))
                            }
                            .doFinally {
                                logLeaveResult(section, success)
                            }
                            .subscribe(NoOpConsumer())
                }

                override fun onNegative(dialog: DialogFragment?) {
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.method, "tap_cancel")
                            .set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom.toString())
                            .submit()
                }
            })
        }.showIfActive(activity, "leave_community_group")

        // The display event is logged right after the dialog is requested, separately from the tap
        // events in the listener.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom.toString())
                .submit()
    }

    private fun logLeaveResult(section: Section, success: Int) {
        UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.type, section.feedType)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.success, success)
                .set(UsageEvent.CommonEventData.nav_from, navFrom.toString())
                .submit()
    }

    /**
     * A true state means the user is a member, which selects the leave drawable and the "leave"
     * text; false selects the join pair.
     */
    private fun updateButton(state: Boolean) {
        val image = if (state) R.drawable.leave_group_button else R.drawable.join_group_button
        button.setBackgroundResource(image)

        val text = if (state) R.string.leave else R.string.join
        button.text = activity.resources.getString(text)
    }
}
