package social

import app.commentary.CommentTab
import com.flipboard.composeMigration.ComposeBridgeActivity
import com.flipboard.composeMigration.createCommentaryIntent
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Opens an item's social screens: the comment thread, optionally with the composer open.
 */
object ItemActions {
    /**
     * A comment tap: the thread opens on the likes tab when only likes are shown, and with the
     * composer expanded when the overflow was touched.
     */
    @JvmStatic
    fun comment(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, showLike: Boolean, showComment: Boolean, touchOverflow: Boolean) {
        val tab = if (showLike && !showComment) CommentTab.LIKES else CommentTab.COMMENTS
        activity.startActivity(ComposeBridgeActivity.createCommentaryIntent(activity, item, section, tab, touchOverflow, section.isMagazine, navFrom))
    }

    @JvmStatic
    fun openComments(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, showComment: Boolean) {
        activity.startActivity(ComposeBridgeActivity.createCommentaryIntent(activity, item, section, CommentTab.COMMENTS, false, section.isMagazine, navFrom))
    }

    @JvmStatic
    fun openCommentEditor(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, showComment: Boolean) {
        activity.startActivity(ComposeBridgeActivity.createCommentaryIntent(activity, item, section, CommentTab.COMMENTS, true, section.isMagazine, navFrom))
    }
}
