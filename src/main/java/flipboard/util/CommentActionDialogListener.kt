/*
 * On confirmation of a dialog, reports a comment in the context of its section, feed item and
 * view, then notifies the caller's flag listener.
 */
package flipboard.util

import android.view.View
import androidx.fragment.app.DialogFragment
import dialogs.DialogListenerAdapter
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.Section

class CommentActionDialogListener constructor(private val comment: Commentary,
                                              private val section: Section,
                                              private val item: FeedItem,
                                              private val view: View,
                                              private val onFlagCommentListener: SocialActions.OnFlagCommentListener) : DialogListenerAdapter() {

    override fun onPositive(dialog: DialogFragment) {
        SocialActions.reportComment(comment, section, item, view)
        // Called once reportComment returns; a negative or cancelled dialog reaches neither call,
        // because only onPositive is overridden here.
        onFlagCommentListener.onFlagged()
    }
}
