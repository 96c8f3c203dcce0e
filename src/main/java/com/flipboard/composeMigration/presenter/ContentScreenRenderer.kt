package com.flipboard.composeMigration.presenter

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.flipboard.commentary.CommentaryRow
import com.flipboard.composeMigration.presenter.CommentaryPresenter.ContentTab
import flows.FlowStates
import i0.y1_2
import app.feed.item.MentionTarget

/**
 * Picks the sheet for the current tab; the callbacks built here change tabs by writing
 * screenState, which recomposes this renderer with the new tab.
 */
internal class ContentScreenRenderer(
    private val presenter: CommentaryPresenter,
    private val screenState: MutableState<ContentTab>
) : Function3<ContentTab, Composer, Int, Unit> {

    override fun invoke(screen: ContentTab, p2: Composer, p3: Int) {
        when (screen) {
            // While writing, TextChangeHandler keeps the commentary and mentions view models in
            // step; the list button and submit both lead back to CommentList.
            ContentTab.NewComment -> {
                val mentionTargets = y1_2.a(
                    FlowStates.rememberFlow(presenter.mentionsViewModel.mentionTargets(), null, p2, 8, 2),
                    emptyList<MentionTarget>(),
                    null,
                    p2,
                    56,
                    2
                )
                val mentionStrings: List<MentionTarget> = extractComments(mentionTargets)
                val mentionTrackerValue = presenter.mentionsViewModel.mentionTracker().value
                val textValue = presenter.mentionsViewModel.textFieldValue().value
                // The last argument is the $changed mask of the composable call
                presenter.renderNewCommentSheet(
                    textValue,
                    mentionTrackerValue,
                    mentionStrings,
                    presenter.commentaryViewModel.draft(),
                    presenter.commentaryViewModel.item(),
                    TextChangeHandler(presenter),
                    ShowCommentListAction(presenter, screenState),
                    SubmitAction(presenter, screenState),
                    p2,
                    (CommentaryRow.`$stable` shl 12) or 0x8000240
                )
            }
            ContentTab.CommentList -> {
                // Whether or not a row is posted, the handler returns the screen to NewComment.
                presenter.renderCommentSheet(CommentPostedHandler(presenter, screenState), p2, 64)
            }
            else -> {}
        }
    }

    private fun extractComments(state: State<List<MentionTarget>>): List<MentionTarget> {
        return state.value
    }
}
