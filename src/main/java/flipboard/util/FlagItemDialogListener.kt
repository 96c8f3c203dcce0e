/*
 * Confirming the flag dialog optionally hides the item's source, broadcasts a flagged-item action,
 * fires a flag request on the IO scheduler and then notifies the positive click listener. The
 * negative button and cancelling both go to the negative click listener. The request is
 * fire-and-forget: its response and errors reach only the logging consumers.
 */
package flipboard.util

import android.view.View
import androidx.fragment.app.DialogFragment
import app.messaging.NoOpConsumer
import dialogs.DialogListenerAdapter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Listens for confirmation to flag the item and performs the call.
 */
class FlagItemDialogListener constructor(
    private val hideSource: Boolean,
    private val item: FeedItem,
    private val section: Section,
    private val reportReason: String,
    private val onPositiveClick: View.OnClickListener?,
    private val onNegativeClick: View.OnClickListener?
) : DialogListenerAdapter() {

    override fun onPositive(dialog: DialogFragment) {
        val service = FlipboardManager.instance
        if (hideSource) {
            service.currentUser.hideSourceUrl(item)
        }
        service.currentUser.itemActions.send(UserSession.ItemActionEvent(UserSession.ItemAction.FLAGGED_ITEM, item))

        // Prefers the item's own report section id and falls back to the section's remote id when
        // that is null.
        val sectionIdToReportWhenFlagged = if (item.sectionIdToReportWhenFlagged != null)
            item.sectionIdToReportWhenFlagged
        else
            section.getRemoteId()

        // Make Flap call.
        val socialActivityId = item.socialActivityId
        // Section covers are flagged as sections with the given reason; other items are flagged by
        // social activity id and source URL.
        val call = if (item.isSectionCover)
            service.flapClient.api.flagSection(sectionIdToReportWhenFlagged, reportReason)
        else {
            // In a community section the caller's reason is replaced by the fixed reportGroupPost
            // value.
            val reportReasonToUse = if (section.isCommunity) "reportGroupPost" else reportReason
            service.flapClient.api.flagItemWithType(socialActivityId,
                    sectionIdToReportWhenFlagged, item.sourceURL, reportReasonToUse)
        }

        call.subscribeOn(Schedulers.io())
                .doOnNext(FlagResponseConsumer(socialActivityId))
                .doOnError(FlagErrorConsumer(socialActivityId))
                .subscribe(NoOpConsumer())
        // Invoked right after subscribing, before the request completes, with a null view.
        onPositiveClick?.onClick(null)
    }

    override fun onNegative(dialog: DialogFragment) {
        onNegativeClick?.onClick(null)
    }

    override fun onCancel(dialog: DialogFragment) {
        onNegativeClick?.onClick(null)
    }
}
