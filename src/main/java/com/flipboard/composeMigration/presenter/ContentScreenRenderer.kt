/*
 * Chooses which commentary sheet to compose from the current ContentTab. For NewComment it gathers
 * mention suggestions, the mention-tracking value and the text field value from the presenter's
 * mentions view model, and passes them with the submitting flag and reply target to
 * NewCommentSheet along with text, cancel and submit handlers. For CommentList it shows
 * CommentSheet with a handler that moves to NewComment. Every handler gets the same screenState,
 * and writing that state is how the tabs switch.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import com.flipboard.composeMigration.presenter.CommentaryPresenter.ContentTab
import app.feed.item.MentionTarget

internal class ContentScreenRenderer(
    private val presenter: CommentaryPresenter,
    private val screenState: MutableState<ContentTab>
) {

    @Composable
    fun render(screen: ContentTab) {
        when (screen) {
            ContentTab.NewComment -> {
                // collectAsState starts from an empty list, so no suggestions show until the
                // source emits.
                val mentionTargets = presenter.mentionsViewModel.getMentions().collectAsState(emptyList<MentionTarget>())
                val mentionStrings: List<MentionTarget> = extractComments(mentionTargets)
                val mentionTrackerValue = presenter.mentionsViewModel.getMentionsStringState().value
                val textValue = presenter.mentionsViewModel.getTextFieldValueState().value
                presenter.NewCommentSheet(
                    textValue,
                    mentionTrackerValue,
                    mentionStrings,
                    presenter.commentaryViewModel.isSubmitting,
                    presenter.commentaryViewModel.replyTarget,
                    TextChangeHandler(presenter),
                    ShowCommentListAction(presenter, screenState),
                    SubmitAction(presenter, screenState)
                )
            }
            ContentTab.CommentList -> {
                presenter.CommentSheet(CommentPostedHandler(presenter, screenState))
            }
            else -> {}
        }
    }

    /**
     * Reading the state's value during composition subscribes the caller to later updates.
     */
    private fun extractComments(state: State<List<MentionTarget>>): List<MentionTarget> {
        return state.value
    }
}
