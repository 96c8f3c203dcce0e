/*
 * Offers the board (magazine) actions: delete, edit title or description, and hide a franchise.
 * showSectionEditMenu is the entry point. Its action sheet calls showEditBoardDialog, which
 * fetches the board, then showEditDialog, then sendTitleDescriptionEdit. It also calls
 * showDeleteBoardDialog, which may remove a favorite before sendDeleteBoardRequest. Each network
 * call is chained with subscribeOnIo and observeOnMain and subscribed with NoOpConsumer, so all
 * effects happen in doOnNext, doOnError and doFinally. Loading dialogs are closed in doFinally
 * only while the activity is resumed; otherwise they are left untouched.
 */
@file:JvmName("BoardActionsKt")
@file:JvmMultifileClass

package flipboard.gui.board

import android.text.InputType
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogConfig
import dialogs.DialogListenerAdapter
import dialogs.LoadingDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.CustomToast
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.FeedItemOverflowMenu
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionEditEvent
import flipboard.service.SectionSession
import flipboard.service.UserSession
import flipboard.service.updateSection
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import validation.TextValidator
import res.ColorIds
import res.StringIds
import app.messaging.NoOpConsumer
import app.startup.ActionSheet
import util.bindToActivity
import util.format
import util.getColor
import util.hideKeyboard
import util.observeOnMain
import util.shake
import util.subscribeOnIo

/**
 * Deletes one board by wrapping boardId in a one-element list, even when it is null. The caller's
 * loading dialog is closed here, not by the caller.
 */
private fun sendDeleteBoardRequest(boardId: String?, flipboardActivity: FlipboardActivity, section: Section, loadingDialog: LoadingDialogFragment) {
    val boardsResponse: Observable<FlipboardBaseResponse> = FlipboardManager.instance.flapClient.client.deleteBoards(listOf(boardId))
    boardsResponse.subscribeOnIo().observeOnMain().doOnNext { flipboardBaseResponse: FlipboardBaseResponse ->
        if (flipboardBaseResponse.success) {
            // Runs only when the response reports success; a response with success false gets the
            // same error toast as a stream error.
            UserSession.updates.send(SectionSession(FlipboardManager.instance.currentUser, section))
        } else {
            showErrorToast(flipboardActivity)
        }
    }.doOnError { showErrorToast(flipboardActivity) }.doFinally {
        // If the activity is not resumed when the stream ends, the loading dialog is not dismissed
        // here.
        if (flipboardActivity.isResumed) {
            loadingDialog.dismiss()
        }
    }.subscribe(NoOpConsumer())
}

/**
 * Asks for confirmation, then deletes. A favorited section is first removed from favorites, and
 * the board delete is sent only after that removal emits. If removal fails, the delete request is
 * never sent. onFavoritesChanged defaults to a no-op and receives the two lists emitted by
 * removeFavorite.
 */
fun showDeleteBoardDialog(section: Section, activity: FlipboardActivity, boardId: String?, navMethod: UsageEvent.MethodEventData, navFrom: String, onFavoritesChanged : (List<Section>, List<Section>) -> Unit = { _, _ -> }) {
    val alertDialog = AlertDialogFragment()
    alertDialog.title = activity.getString(StringIds.delete_board_title)
    alertDialog.message = format(activity.getString(StringIds.delete_board_message), section.title)
    alertDialog.setPositiveText(StringIds.delete_button)
    alertDialog.setNegativeText(StringIds.cancel_button)
    alertDialog.listener = object: DialogListenerAdapter() {
        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            val loadingDialog = LoadingDialogFragment()
            loadingDialog.setMessage(StringIds.loading)
            loadingDialog.showIfActive(activity, "delete_board_loading")
            // The non-favorite branch skips favorite removal and any edit event, going straight to
            // the delete request.
            if (FavoritesManager.containsSection(section)) {
                bindToActivity(
                    FavoritesManager.removeFavorite(section, "profile").subscribeOnIo().observeOnMain(), activity
                ).doOnError {
                    // The final argument is 0 on failure and 1 on success, the same convention
                    // used for title and description edits.
                    submitMagazineEditEvent(section, UsageEvent.EventDataType.delete, navMethod,
                        navFrom, 0)
                    showErrorToast(activity)
                    if (activity.isResumed) {
                        // This branch dismisses the loading dialog itself, because
                        // sendDeleteBoardRequest, which normally closes it, is never reached.
                        loadingDialog.dismiss()
                    }
                }.doOnNext { (deletedFavorites, updatedSections) ->
                    submitMagazineEditEvent(section, UsageEvent.EventDataType.delete, navMethod,
                        navFrom, 1)
                    // The delete request is only started here; onFavoritesChanged runs right
                    // after, without waiting for the server's answer.
                    sendDeleteBoardRequest(boardId, activity, section, loadingDialog)
                    //update UI to reflect the changes in favorites.
                    onFavoritesChanged(deletedFavorites, updatedSections)
                }.subscribe(NoOpConsumer())
            } else {
                sendDeleteBoardRequest(boardId, activity, section, loadingDialog)
            }
        }

    }
    alertDialog.showIfActive(activity, "delete_board")
}


/**
 * Fetches the board by section.boardId and shows a text dialog prefilled with its title (isTitle
 * true) or description (false). An exception thrown inside doOnNext becomes an error in RxJava, so
 * an empty results list makes first() fail and shows the edit_board_error toast.
 */
fun showEditBoardDialog(flipboardActivity: FlipboardActivity, section: Section, isTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val editBoardDialog = LoadingDialogFragment()
    editBoardDialog.setMessage(StringIds.loading)
    editBoardDialog.showIfActive(flipboardActivity, "edit_board")
    val boardInfo = FlipboardManager.instance.flapClient.client.getBoardsByIds(section.boardId)
    boardInfo.subscribeOnIo().observeOnMain().doOnNext { response: BoardsResponse ->

        val tocSection = response.results.first()
        val config = DialogConfig()
        if (isTitle) {
            // The title setup: capitalized words, 140-character cap, single line, and a validator.
            // The description setup: capitalized sentences, at least 8 lines, no length cap.
            config.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            config.setMaxLength(140)
            config.setSingleLine(true)
            config.setInitialText(tocSection.title)
            // The filter returns true only when abort is false and the text is at most 140
            // characters, matching setMaxLength.
            config.inputFilters.add(object : TextValidator("") {
                override fun isValid(text: CharSequence, abort: Boolean): Boolean {
                    return !abort && text.length <= 140
                }
            })
        } else {
            config.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
            config.setMinLines(8)
            config.setInitialText(tocSection.description)
        }
        // The edit dialog is opened inside doOnNext; doFinally then closes the loading dialog
        // after it.
        showEditDialog(config, flipboardActivity, section, tocSection, isTitle, navMethod, navFrom)
    }.doOnError { flipboardActivity.toastHelper.showPrimary(flipboardActivity.getString(StringIds.edit_board_error)) }.doFinally {
        if (flipboardActivity.isResumed) {
            editBoardDialog.dismiss()
        }
    }.subscribe(NoOpConsumer())
}

/**
 * Builds an action sheet with one action: hide the franchise. When the item has a reason with
 * non-blank text, that text is shown as a header. Choosing the action opens a confirmation dialog.
 * Only its OK button contacts the server.
 */
fun showFranchiseOptOutDialog(activity: FlipboardActivity, section: Section, item: FeedItem, featureSectionLink: FeedSectionLink, franchiseTitle: String) {
    val sheet = ActionSheet.FACTORY.create(activity)
    if (item.hasReason()) {
        val reasonText = FeedItemOverflowMenu.buildReasonText(activity, item, section, "franchise_opt_out")
        if (reasonText != null && !reasonText.isBlank()) {
            sheet.addSectionHeader(reasonText)
        }
    }
    sheet.addAction(format(activity.resources.getString(StringIds.hide_franchise_format), franchiseTitle)) {
        val title = activity.resources.getString(StringIds.franchise_hidden_success_title)
        val message = format(activity.resources.getString(StringIds.franchise_hidden_success_message), franchiseTitle, section.title)
        val dialog = ActionDialog.build(activity, title, message)
        dialog.setPrimaryActionRes(StringIds.ok_button) {
            // flatMap sends the exclusion only after the board fetch emits, and both requests run
            // before observeOnMain switches threads.
            FlipboardManager.instance.flapClient.client.getBoardsByIds(section.boardId).subscribeOnIo().flatMap { response ->
                val tocSection = response.results.firstOrNull()

                // With an empty results list, firstOrNull gives null and version 0 is sent;
                // otherwise the board's current version is sent.
                val version = if (tocSection != null) tocSection.version else 0
                // On success the item is hidden locally for the current user; on any error from
                // either request a toast is shown instead.
                FlipboardManager.instance.flapClient.client.updateBoardExclusion(section.boardId, featureSectionLink.remoteid, version)
            }.observeOnMain().doOnNext { FlipboardManager.instance.currentUser.hideItem(item) }.doOnError { CustomToast(activity).showPrimary(activity.getString(StringIds.hide_franchise_error)) }.subscribe(NoOpConsumer())
        }
        // The secondary button only closes the dialog; nothing is sent.
        dialog.setSecondaryActionRes(StringIds.dismiss_button)
        dialog.show()
    }
    sheet.show()
}

/**
 * Always sends both fields: the caller passes the edited one plus the unchanged one from
 * boardInfo, together with the boardInfo.version fetched when the dialog opened.
 */
private fun sendTitleDescriptionEdit(flipboardActivity: FlipboardActivity, section: Section, boardInfo: TocSection, title: String, description: String,
                                     navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val progress = LoadingDialogFragment()
    progress.setMessage(StringIds.saving_changes)
    // Cancelling only closes the progress dialog. The subscription is not kept, so the request
    // keeps running, and its toasts and section update still happen.
    progress.setListener(object : DialogListenerAdapter() {
        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })
    progress.showIfActive(flipboardActivity, "edit_board_saving")
    val response = FlipboardManager.instance.flapClient.client.updateBoardDetails(boardInfo.boardId, title, description, boardInfo.version)
    response.subscribeOnIo().observeOnMain().doOnNext {
        submitMagazineEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
        UserSession.updates.send(SectionEditEvent(FlipboardManager.instance.currentUser, section))
        flipboardActivity.toastHelper.showSuccess(flipboardActivity.getString(StringIds.changes_saved))
        // Runs after the SectionEditEvent is sent, so listeners learn of the edit before the
        // section update is triggered.
        updateSection(section, true, false)
    }.doOnError {
        submitMagazineEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
        flipboardActivity.toastHelper.showPrimary(flipboardActivity.getString(StringIds.edit_board_error))
    }.doFinally {
        if (flipboardActivity.isResumed) {
            progress.dismiss()
        }
    }.subscribe(NoOpConsumer())
}

/**
 * Does nothing if the activity is not resumed when the board fetch returns, so the fetched data is
 * dropped. setDismissOnClick(false) keeps the dialog open after a button press, so each handler
 * below dismisses it explicitly.
 */
private fun showEditDialog(config: DialogConfig, activity: FlipboardActivity, section: Section, tocSection: TocSection, isTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    if (activity.isResumed) {
        config.setTitle(if (isTitle) StringIds.edit_title else StringIds.edit_description)
        config.setDismissOnClick(false)
        config.setPositiveText(StringIds.ok_button)
        config.setNegativeText(StringIds.cancel_button)
        config.setListener(object : DialogListenerAdapter() {
            override fun onPositive(dialog: DialogFragment) {
                // If customView is null, the positive press does nothing and the dialog stays
                // open.
                val text = config.customView
                if (text != null) {
                    if (text.isValid) {
                        if (isTitle) {
                            // A title edit resends the current description; the branch below
                            // resends the current title with the new description.
                            sendTitleDescriptionEdit(activity, section, tocSection, text.text.toString(), tocSection.description, navMethod, navFrom)
                        } else {
                            sendTitleDescriptionEdit(activity, section, tocSection, tocSection.title, text.text.toString(), navMethod, navFrom)
                        }
                        dialog.dismiss()
                    } else {
                        // Invalid text shakes the input and keeps the dialog open. For a title,
                        // this happens when the text exceeds 140 characters.
                        shake(text).start()
                    }
                }
            }

            override fun onNegative(dialog: DialogFragment) {
                dialog.dismiss()
            }

            override fun onDismiss(dialog: DialogFragment) {
                // The keyboard is hidden on every dismissal, whatever button closed the dialog.
                dialog.view?.let { hideKeyboard(it) }
            }
        })
        config.showIfActive(activity, "edit_dialog")
    }
}

/**
 * Builds a four-item action sheet: edit title, edit description, edit sources, and delete. Delete
 * is drawn in the destructive color, with a subtitle naming the section.
 */
fun showSectionEditMenu(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val sheet = ActionSheet.FACTORY.create(flipboardActivity)

    sheet.addAction(flipboardActivity.getString(StringIds.magazine_editing_edit_title)) {
        showEditBoardDialog(flipboardActivity, section, true, navMethod, navFrom)
    }
    sheet.addAction(flipboardActivity.getString(titleEditDescription)) {
        showEditBoardDialog(flipboardActivity, section, false, navMethod, navFrom)
    }

    sheet.addAction(flipboardActivity.getString(StringIds.action_sheet_edit_sources)) {
        FastSectionSwitcher(flipboardActivity, section, navFrom = navFrom).showDialog()
    }

    sheet.addAction(flipboardActivity.getString(StringIds.action_sheet_delete_section), format(flipboardActivity.getString(StringIds.action_sheet_delete_section_subtitle), section.title), textColor = getColor(flipboardActivity, ColorIds.destructive_action)) {
        // The board id comes from the section itself, so the favorite check and the delete request
        // refer to the same board.
        showDeleteBoardDialog(section, flipboardActivity, section.boardId, navMethod, navFrom)
    }

    sheet.show()
    // Logs as soon as the sheet is shown, whichever action, if any, is chosen afterwards.
    logMagazineEdit(section, navFrom, section.tocSectionForEdit.subsections)
}
