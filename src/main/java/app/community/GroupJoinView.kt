/*
 * Builds the content of the join-group sheet and pre-fills the name and bio fields from the
 * current user's "flipboard" account. Two text watchers and the AvatarPicker callback all lead to
 * updateJoinButton, so the button stays enabled only while the name and bio are non-blank and an
 * avatar URL is set. Tapping join first saves the profile. Only when that save completes does it
 * call joinCommunity, and the caller's joinSuccess runs when the join emits. Usage events record
 * the profile save and the join outcome.
 */
package app.community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.messaging.NoOpConsumer
import util.bindToActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.AvatarPicker
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.TextWatcherAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.schedulers.Schedulers
import dk.StringFormatter
import util.getColorCompat
import util.observeOnMain
import validation.TextValidator

/**
 * View container for the contents of the Join Group sheet
 */
class GroupJoinView(private val activity: FlipboardActivity, private val section: Section, navFrom: String,
        private val joinSuccess: () -> Unit) {
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)
    private val titleView: TextView = contentView.findViewById(R.id.community_group_join_title)
    private val descriptionView: TextView = contentView.findViewById(R.id.community_group_join_description)
    private val avatarView: ImageView = contentView.findViewById(R.id.community_group_join_avatar)
    private val fullNameInput: FLEditText = contentView.findViewById(R.id.community_group_join_full_name)
    private val bioInput: FLEditText = contentView.findViewById(R.id.community_group_join_bio)
    private val joinButton: IconButton = contentView.findViewById(R.id.community_group_join_button)

    /**
     * The trailing lambda re-checks the join button; avatarUrl on this picker is read both there
     * and in submitJoin.
     */
    private var avatarLoader = AvatarPicker(activity, avatarView) {
        updateJoinButton()
    }

    /**
     * Both validators compare the trimmed length against these limits, so text of exactly the
     * maximum length passes and one character more fails.
     */
    private val maxNameLength: Int = activity.resources.getInteger(R.integer.community_max_name_length)
    private val maxBioLength: Int = activity.resources.getInteger(R.integer.community_max_bio_length)

    init {
        titleView.text = StringFormatter.format(
                activity.resources.getString(R.string.join_group_title), section.title)

        descriptionView.text = StringFormatter.format(
                activity.resources.getString(R.string.join_group_description), section.title)

        // One watcher is shared by both inputs, so an edit in either field re-evaluates the
        // button.
        val textWatcher = object : TextWatcherAdapter() {
            override fun afterTextChanged(editable: Editable) {
                updateJoinButton()
            }

        }

        // With the safe calls, a missing account or user leaves the pre-filled value null.
        val account = FlipboardManager.instance.currentUser.findAccount("flipboard")
        fullNameInput.apply {
            setText(account?.name)
            addTextChangedListener(textWatcher)

            // Rejects names that are empty after trimming or longer than maxNameLength, setting
            // errorMessage to the matching string before returning false; for example "   " fails
            // as empty.
            addValidator(object : TextValidator("") {
                override fun isValid(baseCharSequence: CharSequence, isKeyEvent: Boolean): Boolean {
                    return when {
                        baseCharSequence.trim().isEmpty() -> {
                            errorMessage = activity.resources.getString(R.string.invalid_empty)
                            false
                        }
                        baseCharSequence.trim().length > maxNameLength -> {
                            errorMessage = activity.resources.getString(R.string.invalid_too_long)
                            false
                        }
                        else -> true
                    }
                }
            })
        }

        bioInput.apply {
            setText(account?.user?.description)
            addTextChangedListener(textWatcher)

            // Applies the same empty and too-long rules to the bio, using maxBioLength.
            addValidator(object : TextValidator("") {
                override fun isValid(baseCharSequence: CharSequence, isKeyEvent: Boolean): Boolean {
                    return when {
                        baseCharSequence.trim().isEmpty() -> {
                            errorMessage = activity.resources.getString(R.string.invalid_empty)
                            false
                        }
                        baseCharSequence.trim().length > maxBioLength -> {
                            errorMessage = activity.resources.getString(R.string.invalid_too_long)
                            false
                        }
                        else -> true
                    }
                }
            })
        }

        // Needed because the watchers were attached after setText, so the pre-filled text never
        // triggered them; without this call the button would ignore the pre-filled values.
        updateJoinButton()

        joinButton.setOnClickListener {
            submitJoin(navFrom)
        }
    }

    private fun submitJoin(navFrom: String) {
        val flipboardManager = FlipboardManager.instance
        // Without a flipboard account nothing is sent and the button keeps its current state.
        val account = flipboardManager.currentUser.findAccount("flipboard") ?: return

        // Trimmed values are sent and later copied into the account, so surrounding spaces are not
        // saved.
        val fullName = fullNameInput.text?.trim()?.toString()
        val bio = bioInput.text?.trim()?.toString()
        val avatarUrl = avatarLoader.avatarUrl

        // The loading state lasts through both requests: a failed save clears it in the outer
        // doOnError, and otherwise the join's doFinally clears it.
        joinButton.showLoading(activity.resources.getString(R.string.saving))
        flipboardManager.updateUserProfile(fullName, avatarUrl, bio, account.screenname)
                .observeOnMain()
                .bindToActivity(activity)
                .doOnComplete {
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.type, section.feedType)
                            .set(UsageEvent.CommonEventData.method, "save_profile")
                            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                            .set(UsageEvent.CommonEventData.nav_from, "complete_profile_modal")
                            .submit()
                    // Profile saved, now perform join
                    account.name = fullName
                    // The local account is changed only after the server save completes, and it is
                    // given the same trimmed values that were sent.
                    account.user?.description = bio
                    account.profileImageUrl = avatarUrl
                    // Set inside doOnNext and read in doFinally, so the join event reports 1 only
                    // when the join emitted and 0 on error.
                    var success = 0

                    // The join is subscribed inside the save's completion, so it starts only after
                    // a successful save, and its errors go to its own doOnError rather than the
                    // outer one.
                    flipboardManager.flapClient.api.joinCommunity(section.meta.joinTarget)
                            .subscribeOn(Schedulers.io())
                            .bindToActivity(activity)
                            .observeOnMain()
                            .doOnNext {
                                joinSuccess()
                                success = 1
                            }
                            .doOnError {
                                activity.toastHelper.showError(
                                        activity.resources.getString(R.string.group_membership_error))
                            }
                            .doFinally {
                                // Runs on both success and error, returning the button from
                                // loading to its normal content.
                                joinButton.showContent()
                                UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
                                        .set(UsageEvent.CommonEventData.type, section.feedType)
                                        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                                        .set(UsageEvent.CommonEventData.success, success)
                                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                        .submit()
                            }
                            .subscribe(NoOpConsumer())
                }
                .doOnError {
                    // Only a failed profile save reaches here; in that case no join request is
                    // made.
                    joinButton.showContent()
                    activity.toastHelper.showError(activity.resources.getString(R.string.edit_profile_error))
                }
                .subscribe(NoOpConsumer())
    }

    /**
     * All three conditions must hold. For example, name "Ann", bio " " and a chosen avatar still
     * gives disabled, because the blank bio fails isNullOrBlank; the grey text colour then matches
     * the disabled state.
     */
    private fun updateJoinButton() {
        val enabled = !fullNameInput.text.isNullOrBlank() && !bioInput.text.isNullOrBlank() &&
                null != avatarLoader.avatarUrl

        val textColor = if (enabled) R.color.white else R.color.profile_button_text_grey_off
        joinButton.setTextColor(activity.getColorCompat(textColor))
        joinButton.setEnabled(enabled)
    }
}
