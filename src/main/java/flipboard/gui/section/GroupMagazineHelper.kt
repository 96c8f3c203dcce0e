package flipboard.gui.section

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import app.startup.MagazineActions
import flipboard.io.FavoritesManager
import flipboard.model.Invite
import flipboard.service.BoardRequest
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import app.startup.SignInManager
import app.startup.FlipboardUiUtils
import invites.InviteService
import json.JsonUtil
import json.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.messaging.NoOpConsumer
import res.StringIds
import util.RxUtils

private fun acceptContributorInvite(
    activity: FlipboardActivity,
    section: Section,
    invite: Invite,
    onSuccess: () -> Unit
) {
    val usageEvent = UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
    usageEvent.submit()
    // Everything below depends on the invite having both a target and a token. If either is null,
    // the flow stops with no error dialog and no success callback.
    activity.lifecycleScope.launch(Dispatchers.IO) {
        val magazineTarget = invite.magazineTarget
        if (magazineTarget != null) {
            val inviteToken = invite.inviteToken
            if (inviteToken != null) {
                withContext(Dispatchers.Main) {
                    val result = InviteService.getInstance().acceptInvite(activity, magazineTarget, inviteToken)
                    // A null result counts as a failure. Its message is then null, so the dialog
                    // falls back to the generic text.
                    if (result != null && result.isSuccess) {
                        onSuccess()
                    } else {
                        showAcceptInviteFailureOnUiThread(activity, result?.errorMessage)
                    }
                }
            }
        }
    }
}

/**
 * Handles accepting a contributor invitation by invite ID.
 * Looks up the invitation from the InviteService and either shows a login prompt first,
 * or immediately accepts the invitation.
 *
 * @param activity the activity context
 * @param section the section to which the user is being invited
 * @param inviteId the invitation ID to look up and accept
 * @param onSuccess the code to execute once the invite has been accepted
 */
fun acceptInviteById(
    activity: FlipboardActivity,
    section: Section,
    inviteId: String,
    onSuccess: () -> Unit
) {
    // This wraps the caller's callback so that the refresh, invite dismissal and success dialog
    // run first. It only runs after the server reports a successful accept.
    val onInviteAccepted = {
        finishInviteAccept(activity, inviteId, section)
        onSuccess()
    }

    // An unknown invite ID does nothing: no dialog and no callback.
    val invite = InviteService.getInstance().findInvite(inviteId)
    if (invite != null) {
        // With pending account details, accepting waits for a successful login. Cancelling or a
        // failed login leaves the invite unaccepted.
        if (SignInManager.hasPendingAccountDetails()) {
            showLoginPrompt(activity, invite) {
                acceptContributorInvite(activity, section, invite, onInviteAccepted)
            }
        } else {
            acceptContributorInvite(activity, section, invite, onInviteAccepted)
        }
    }
}

/**
 * Associates a board with a magazine by updating the board's magazine list.
 * Returns an Observable that emits 1 for success or 0 for error.
 * Also submits a usage event for analytics.
 */
private fun associateBoard(board: Section, magazine: Section, targetId: String): io.reactivex.rxjava3.core.Observable<Int> {
    // The single magazine ID is sent along with the board's current TOC version.
    val l_ = FlipboardManager.instance.flapClient.api.updateBoardMagazines(
        board.boardId,
        listOf(magazine.getRemoteId()),
        board.tocSectionForEdit.version
    )
    // Errors are mapped to 0 instead of being passed on. So doOnNext always runs, the usage event
    // records success as 1 or 0, and callers never see this request fail.
    return RxUtils.ioToMain(l_)
        .map<Int> { 1 }
        .onErrorReturn { 0 }
        .doOnNext { integer ->
            val event = UsageEvent.create(UsageEvent.EventAction.associate_board,
                UsageEvent.EventCategory.magazine)
            event.set(UsageEvent.CommonEventData.type, if (magazine.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
            event.set(UsageEvent.CommonEventData.magazine_id, magazine.getRemoteId())
            event.set(UsageEvent.CommonEventData.target_id, targetId)
            event.set(UsageEvent.CommonEventData.section_id, board.getRemoteId())
            event.set(UsageEvent.CommonEventData.success, integer)
            event.submit()
        }
}

/**
 * The stored value is a JSON array of section remote IDs, for example ["a","b"].
 */
private val PREF_KEY_GROUP_MAGAZINE_PROMPT_LIST = "group_magazine_prompt_list"

/**
 * Saves the group magazine prompt list of section remote IDs.
 */
private fun savePromptList(promptList: List<String>) {
    val promptListJson = JsonUtil.toJson<List<String>>(promptList)
    FlipboardManager.instance.preferences
        .edit()
        .putString(PREF_KEY_GROUP_MAGAZINE_PROMPT_LIST, promptListJson)
        .apply()
}

/**
 * Loads the group magazine prompt list of section remote IDs.
 * Returns an empty mutable list if none is stored.
 */
private fun loadPromptList(): MutableList<String> {
    val promptListJson = RxUtils.getString(SettingsPrefs.getGlobalSharedPrefs(), PREF_KEY_GROUP_MAGAZINE_PROMPT_LIST)
    // A null or blank preference yields a new empty list, so callers can always mutate it and save
    // it back.
    return if (!promptListJson.isNullOrBlank()) {
        JsonUtil.fromJson(promptListJson, TypeToken<MutableList<String>>()) ?: ArrayList()
    } else {
        ArrayList()
    }
}

/**
 * Finds the user's board whose root topic matches [rootTopicId], creating one if none exists,
 * and associates it with [magazineSection].
 */
fun findOrGalleNex(
    activity: FlipboardActivity,
    magazineSection: Section,
    rootTopicId: String,
    name: String?,
) {
    // An existing board whose root topic matches rootTopicId is reused. A new board is created
    // only when none matches.
    RxUtils.ioToMain(FlipboardManager.instance.flapClient.api.boards)
        .flatMap { boardsResponse ->
            val matchingBoard = boardsResponse.results
                .find { board -> board.rootTopic?.remoteid == rootTopicId }

            if (matchingBoard != null) {
                associateBoard(Section(matchingBoard), magazineSection, rootTopicId)
            } else {
                // The new section comes from the first board in the response. An empty result
                // makes first() throw, which reaches the doOnError below.
                RxUtils.ioToMain(
                    FlipboardManager.instance.flapClient.api.createBoardWithTopic(name, rootTopicId, listOf(rootTopicId))
                        .map { boardsResponse -> Section(boardsResponse.results.first()) }
                )
                    .flatMap { newSection ->
                        UserSession.updates.post(BoardRequest(FlipboardManager.instance.currentUser, newSection.remoteId))
                        // Success is logged as 1 with the new section. The error path logs 0
                        // without a section.
                        MagazineActions.submitSectionEvent("topical_board", 1, "home_carousel", newSection.tocSectionForEdit)
                        // Favoriting is fire-and-forget, and association does not wait for it.
                        FavoritesManager.addFavorite(newSection, "board_creation").subscribe(NoOpConsumer())
                        associateBoard(newSection, magazineSection, rootTopicId)
                    }
                    .doOnError { throwable ->
                        MagazineActions.submitSectionEvent("topical_board", 0, "home_carousel")
                    }
            }
        }
        .doFinally { openGalleNex(activity, magazineSection, rootTopicId) }
        .subscribe(NoOpConsumer())
}

/**
 * This runs from doFinally. The add-to-magazine screen therefore opens whether the board lookup,
 * creation or association succeeded or failed.
 */
private fun openGalleNex(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String) {
    MagazineActions.addSectionToMagazine(activity, magazineSection, rootTopicId, "magazine_create")
}

/**
 * Internal method for finishing the invitation acceptance process.
 * Handles first launch setup, fetches magazines, dismisses the invite, updates the feed,
 * and shows a success message.
 */
private fun finishInviteAccept(activity: FlipboardActivity, inviteId: String, section: Section) {
    val flipboard = FlipboardManager.instance
    // First-launch state is cleared before the fetch, so the first-launch feed is requested only
    // once.
    if (flipboard.isDoFirstLaunch) {
        flipboard.clearFirstLaunch()
        flipboard.currentUser.fetchFirstLaunchFeed()
    }
    // Magazines are refetched so the newly joined magazine shows up in the user's list.
    flipboard.currentUser.fetchMagazines()
    InviteService.getInstance().dismissInvite(inviteId)
    FeedUpdater.refreshSection(section, true, false)
    val f_ = AlertDialogFragment()
    f_.setTitle(StringIds.invite_accepted_title)
    f_.setMessage(StringIds.invite_accepted_message)
    f_.setPositiveText(StringIds.invite_accepted_button)
    f_.show(activity.supportFragmentManager, "invite_accepted_cta")
}

/**
 * Removes a magazine from the prompt list by its remote ID.
 */
fun removePromptForRemoteId(remoteId: String) {
    val promptList = loadPromptList()
    // remove drops only the first matching entry. An absent ID leaves the list unchanged, but it
    // is still saved.
    promptList.remove(remoteId)
    savePromptList(promptList)
}


/**
 * Shows an error message when accepting a contributor invitation.
 * Ensures the dialog is shown on the UI thread.
 *
 * @param activity The activity context
 * @param errorMessage The error message to display
 */
private fun showAcceptInviteFailureOnUiThread(activity: FlipboardActivity, errorMessage: String?) {
    activity.runOnUiThread {
        showAcceptInviteDialog(activity, errorMessage)
    }
}

/**
 * Displays the error dialog for invite acceptance failures.
 */
private fun showAcceptInviteDialog(activity: FlipboardActivity, errorMessage: String?) {
    val f_ = AlertDialogFragment()
    f_.setTitle(StringIds.errorTitle)
    // A null or empty message falls back to the generic invite text.
    if (errorMessage.isNullOrEmpty()) {
        f_.setMessage(StringIds.emptyInviteMessage)
    } else {
        f_.setMessage(errorMessage)
    }
    f_.setPositiveText(StringIds.okButton)
    f_.show(activity.supportFragmentManager, "accept_invite")
}

/**
 * Shows a failure dialog when an invite is invalid or expired.
 * Uses the invite's specific failure message.
 *
 * @param activity The activity context
 * @param invalidInvite The invite that failed to be accepted
 */
fun showInvalidInviteFailure(activity: FlipboardActivity, invalidInvite: Invite) {
    val f_ = AlertDialogFragment()
    f_.setTitle(StringIds.errorTitle)
    f_.setMessage(invalidInvite.inviteFailureMessage)
    f_.setPositiveText(StringIds.okButton)
    f_.show(activity.supportFragmentManager, "invalid_invite_failure_display")
}

/**
 * Shows a dialog asking the user to log in before accepting a contributor invite.
 *
 * @param activity The activity context
 * @param invite The invite being responded to
 * @param onSuccess The success callback to run after successful login
 */
private fun showLoginPrompt(activity: FlipboardActivity, invite: Invite, onSuccess: (() -> Unit)?) {
    val title = activity.getString(StringIds.invite_login_title)
    // A missing invite title is formatted as an empty string.
    val message = activity.getString(StringIds.invite_login_message, invite.title ?: "")
    val actionDialog = ActionDialog.build(activity, title, message, false)

    actionDialog.setPrimaryActionRes(StringIds.logIn) {
        AccountLoginActivity.startForResult(
            activity,
            "invite", null, false, false, false, false, false, true,
            10026
        ) { result ->
            if (result.isResultOk) {
                // The callback runs only for an OK login result.
                onSuccess?.invoke()
            }
        }
    }

    actionDialog.setSecondaryActionRes(StringIds.cancelButton)
    actionDialog.show()
}

/**
 * Removes the current user from the contributors list of a group magazine.
 *
 * This function performs the following steps:
 * 1. Normalizes the magazine's remote ID to ensure it has the "auth/" prefix
 * 2. Finds the current user's magazine using the normalized ID
 * 3. Finds the current user's contributor record in the section
 * 4. If the current user is a contributor, shows a confirmation dialog
 * 5. If confirmed, calls the API to remove the user
 *
 * @param section The magazine section from which to remove the current user as a contributor
 */
fun removeSelfFromContributors(activity: FlipboardActivity, section: Section) {
    var magazineId = section.getRemoteId()
    // The user's magazines are looked up by prefixed IDs: "abc" becomes "auth/abc", while
    // "auth/abc" is kept as is.
    if (!magazineId.startsWith("auth/")) {
        magazineId = "auth/$magazineId"
    }
    // If the user has no matching magazine, or that magazine has no target, this returns without
    // showing anything.
    val currentMagazine = FlipboardManager.instance.currentUser.findMagazineByRemoteId(magazineId) ?: return

    val magazineTarget = currentMagazine.magazineTarget ?: return

    // find your own contributor record
    val contributors = section.contributors
    val currentUid = FlipboardManager.instance.currentUser.uid
    // Null contributors, or no entry for the current uid, means no dialog is shown.
    val userContributor = contributors?.find { contributor -> contributor.userid == currentUid }

    if (userContributor != null) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(StringIds.removeSelfTitle)

        val messageFormat = activity.getString(StringIds.removeSelfMessageFormat)
        // The format string takes the section title as its only argument.
        dialog.setMessage(String.format(messageFormat, section.getTitle()))
        dialog.setPositiveText(StringIds.removeSelfButton)
        dialog.setNegativeText(StringIds.cancelButton)
        dialog.setListener(object : DialogListenerAdapter() {
            override fun onPositive(dialog: DialogFragment) {
                // The removal request is sent only on the positive button. RemoveSelfCallback
                // handles its result.
                FlipboardManager.instance.flapClient.removeContributor(magazineTarget, userContributor.userid, RemoveSelfCallback(currentMagazine, section, activity))
            }
        })
        dialog.showIfActive(activity, "remove_self_from_contributors")
    }
}

/**
 * Shows a snackbar prompt for the given section if its remote ID is in the stored prompt list,
 * then removes it from the list so the prompt is shown only once.
 */
fun maybeShowContributorPrompt(activity: FlipboardActivity, section: Section) {
    val promptList = loadPromptList()
    var foundMagazine = false

    // The loop only checks whether the section's remote ID is present in the list.
    for (magazineItem in promptList) {
        if (magazineItem == section.remoteId) {
            foundMagazine = true
            break
        }
    }

    if (foundMagazine) {
        FlipboardUiUtils.showSnackbarWithAction(
            activity.bottomSheetLayout,
            activity,
            StringIds.removedFromContributors,
            StringIds.undo,
            View.OnClickListener { view -> openSectionFromPrompt(activity, section, view) }
        )
        // The ID is removed right after the snackbar is shown, so the prompt appears once per
        // stored entry.
        promptList.remove(section.remoteId)
        savePromptList(promptList)
    }
}

/**
 * Handles the snackbar action for the prompted section.
 */
private fun openSectionFromPrompt(activity: FlipboardActivity, section: Section, view: View?) {
    MagazineActions.openMagazineView(activity, section)
    MagazineActions.submitMagazineViewEvent(section)
}
