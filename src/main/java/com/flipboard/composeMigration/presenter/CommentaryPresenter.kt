package com.flipboard.composeMigration.presenter

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.R as AppR
import buttons.AppButtonDefaults
import buttons.AppIconButton
import buttons.AppPrimaryButton
import buttons.AppTextButton
import com.flipboard.commentary.CommentaryErrorState
import com.flipboard.commentary.CommentaryViewModel
import com.flipboard.commentary.FlipsCommentaryViewModel
import com.flipboard.commentary.LikesCommentaryViewModel
import com.flipboard.commentary.ReplyTarget
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.mentions.MentionsViewModel
import commentary.CommentThread
import commentary.CommentaryDisplayType
import commentary.CommentaryItem
import commentary.MentionsDraftCache
import commentary.ReplyingToBanner
import commentary.emptyCommentThread
import design.R
import dialog.ConfirmationDialog
import flipboard.model.FeedItem
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope
import mention.Mention
import mention.MentionsString
import presenter.Presenter
import textfield.MentionsTextField
import theme.AppTheme
import typography.AppTextStyles
import ui.CommentaryItemFactory
import util.rememberFlowWithLifecycle

class CommentaryPresenter(
    private val activity: ComponentActivity,
    item: FeedItem,
    section: Section,
    commentaryDisplayType: CommentaryDisplayType,
    isCommentingAllowed: Boolean,
    isSharingAllowed: Boolean,
    navFrom: String
) : Presenter {
    /**
     * The two screens the sheet switches between with a crossfade.
     */
    enum class ContentTab {
        CommentList, NewComment
    }

    /**
     * These view models are scoped to the activity, so they outlive this presenter and are shared
     * with anything else using the same activity.
     */
    private val commentaryViewModel: CommentaryViewModel by activity.viewModels()
    private val mentionsViewModel: MentionsViewModel by activity.viewModels()
    private val likesViewModel: LikesCommentaryViewModel by activity.viewModels()
    private val flipsViewModel: FlipsCommentaryViewModel by activity.viewModels()

    private var coroutineScope: CoroutineScope? = null

    init {
        val commentaryItem = CommentaryItemFactory.create(activity, item, section, isSharingAllowed, navFrom)
            ?: throw IllegalArgumentException("Unable to generate Commentary item")
        commentaryViewModel.init(commentaryItem, isCommentingAllowed, commentaryDisplayType)
        likesViewModel.refresh(commentaryItem)
        flipsViewModel.setCommentItem(commentaryItem)
        // A saved draft of mentions for this item is restored into the mentions state.
        val mentionsDraft = MentionsDraftCache.load(commentaryItem.id)
        mentionsViewModel.initialize(commentaryItem.mentionTargets, mentionsDraft)

        commentaryViewModel.logDisplayTypeView(CommentaryDisplayType.COMMENTS)
    }

    override fun createLifecycleObserver(): DefaultLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            // Reloads on every resume, including the first, so the list is refreshed after
            // returning to the screen.
            commentaryViewModel.reloadCommentary()
        }

        override fun onPause(owner: LifecycleOwner) {
            // Keep the unfinished comment's mentions for the next time this item is opened
            MentionsDraftCache.save(commentaryViewModel.commentaryItem.id, mentionsViewModel.mentionsString.value)
            super.onPause(owner)
        }
    }

    @Composable
    override fun ContentView() {
        AppTheme {
            // Starts on the comment list; this state is not kept across a recreated activity.
            var contentTab by remember { mutableStateOf(ContentTab.CommentList) }
            Crossfade(targetState = contentTab) { tab ->
                when (tab) {
                    // The reply target is set before switching tabs, so the new comment sheet
                    // opens with the banner and mention in place.
                    ContentTab.CommentList -> CommentSheet(onReplyClicked = { replyTarget ->
                        onReplyClicked(replyTarget)
                        contentTab = ContentTab.NewComment
                    })
                    ContentTab.NewComment -> {
                        val mentionsString by mentionsViewModel.mentionsString.collectAsState()
                        val mentionSuggestions by mentionsViewModel.mentionSuggestions.collectAsState()
                        val isPosting by commentaryViewModel.isPostingComment.collectAsState()
                        NewCommentSheet(
                            commentFieldValue = mentionsViewModel.textFieldValue,
                            mentionsString = mentionsString,
                            mentionSuggestions = mentionSuggestions,
                            isPosting = isPosting,
                            replyTarget = commentaryViewModel.replyTarget,
                            onTextFieldValueChange = { mentionsViewModel.onTextFieldValueChange(it) },
                            onDismissClicked = {
                                clearReply()
                                contentTab = ContentTab.CommentList
                            },
                            onSubmitCommentClick = {
                                commentaryViewModel.submitComment(activity, mentionsString)
                                contentTab = ContentTab.CommentList
                            }
                        )
                    }
                }
            }
        }
    }

    @Composable
    fun CommentSheet(onReplyClicked: (ReplyTarget) -> Unit) {
        coroutineScope = rememberCoroutineScope()
        val isHeaderOnly = commentaryViewModel.isHeaderOnly
        val commentThread by rememberFlowWithLifecycle(commentaryViewModel.commentThreadFlow)
            .collectAsState(initial = emptyCommentThread())
        val commentCount = commentaryViewModel.commentCount.collectAsState().value
        val genericErrorState = commentaryViewModel.genericErrorState.collectAsState().value
        // Header-only items show just the context headers and a spacer, with no count, comments or
        // button.
        if (isHeaderOnly) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(colorResource(R.color.commentary_background)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                contextItems(
                    commentaryViewModel.commentaryItem,
                    commentaryViewModel.isCommentingAllowed,
                    true,
                    onReplyClicked
                )
                item { Spacer(modifier = Modifier.height(16.dp)) }
            }
        } else {
            CommentSheetContent(
                Modifier.fillMaxSize(),
                commentThread,
                commentCount,
                genericErrorState,
                onReplyClicked
            )
        }
    }

    @Composable
    fun CommentSheetContent(
        modifier: Modifier = Modifier,
        commentThread: CommentThread,
        commentCount: Int,
        genericErrorState: CommentaryErrorState,
        onReplyToCommentClicked: (ReplyTarget) -> Unit
    ) {
        when (commentaryViewModel.displayType) {
            CommentaryDisplayType.COMMENTS -> CommentsSheetContent(
                modifier,
                commentThread,
                commentCount,
                genericErrorState,
                onReplyToCommentClicked
            )
            CommentaryDisplayType.LIKES -> LikesSheetContent()
            CommentaryDisplayType.FLIPS -> FlipsSheetContent()
            else -> {}
        }
    }

    @Composable
    fun CommentsSheetContent(
        modifier: Modifier = Modifier,
        commentThread: CommentThread,
        commentCount: Int,
        commentaryErrorState: CommentaryErrorState,
        onReplyToCommentClicked: (ReplyTarget) -> Unit
    ) {
        val commentaryItem = commentaryViewModel.commentaryItem
        val isCommentingAllowed = commentaryViewModel.isCommentingAllowed
        val listState = rememberLazyListState()
        val isScrollingUp = listState.isScrollingUp()
        Box(modifier = modifier.background(colorResource(R.color.commentary_background))) {
            LazyColumn(state = listState) {
                contextItems(commentaryItem, isCommentingAllowed, true, onReplyToCommentClicked)
                commentCountItem(commentCount)
                // Comment rows, the load-more button and the spacer appear only when the count is
                // above zero.
                if (commentCount > 0) {
                    commentItems(
                        commentaryItem.canComment,
                        commentaryItem.ownerId,
                        commentThread.comments,
                        onReplyToCommentClicked
                    )
                    if (commentThread.hasMoreComments) {
                        moreCommentsItem()
                    }
                    // The 80dp spacer keeps the last row from sitting under the floating
                    // new-comment button.
                    item(key = "fab_spacer") { Spacer(modifier = Modifier.height(80.dp)) }
                } else if (commentaryItem.canComment) {
                    item { Spacer(modifier = Modifier.height(80.dp)) }
                }
            }
            val density = LocalDensity.current
            AnimatedVisibility(
                visible = commentaryItem.canComment && isScrollingUp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
                enter = slideInVertically(initialOffsetY = { with(density) { 56.dp.roundToPx() } }) + fadeIn(),
                exit = fadeOut(animationSpec = keyframes { durationMillis = 150 })
            ) {
                NewCommentFab(commentaryItem, onReplyToCommentClicked)
            }
        }
        // The dialogs sit outside the list box, so they show regardless of scroll position.
        DisplayBlockUserConfirmationDialogIfPresent()
        DisplayDeleteConfirmationDialogIfPresent()
        DisplayReportConfirmationDialogIfPresent()
        DisplayGenericCommentaryError(commentaryErrorState)
    }

    @Composable
    fun FlipsSheetContent() {
        val commentaryItem = commentaryViewModel.commentaryItem
        val isCommentingAllowed = commentaryViewModel.isCommentingAllowed
        val flips by rememberFlowWithLifecycle(flipsViewModel.flips).collectAsState(initial = emptyList())
        val errorState = flipsViewModel.errorState.collectAsState()
        // The error is shown only when it is not None.
        if (errorState.value != CommentaryErrorState.None) {
            DisplayGenericCommentaryError(errorState.value)
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                contextItems(commentaryItem, isCommentingAllowed, false)
                item(key = "flipsCount") { FlipsCountHeader(flips.size) }
                // Flip rows have no key, so rows are matched by position when the list changes.
                items(flips) { flip ->
                    FlipRow(flip, onSectionLinkClicked = ::openSectionLink)
                }
            }
        }
    }

    @Composable
    fun LikesSheetContent() {
        val commentaryItem = commentaryViewModel.commentaryItem
        val isCommentingAllowed = commentaryViewModel.isCommentingAllowed
        val likes by rememberFlowWithLifecycle(likesViewModel.likes).collectAsState(initial = emptyList())
        val errorState = likesViewModel.errorState.collectAsState()
        if (errorState.value != CommentaryErrorState.None) {
            DisplayGenericCommentaryError(errorState.value)
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                contextItems(commentaryItem, isCommentingAllowed, false)
                item(key = "likesCount") { LikesCountHeader(likes.size) }
                // Likes are keyed by id, which must be unique among them.
                items(likes, key = { it.id }) { like ->
                    LikeRow(like, commentaryItem, onSectionLinkClicked = ::openSectionLink)
                }
            }
        }
    }

    @Composable
    fun NewCommentSheet(
        commentFieldValue: TextFieldValue,
        mentionsString: MentionsString,
        mentionSuggestions: List<Mention>,
        isPosting: Boolean,
        replyTarget: ReplyTarget?,
        onTextFieldValueChange: (TextFieldValue) -> Unit,
        onDismissClicked: () -> Unit,
        onSubmitCommentClick: () -> Unit,
    ) {
        val focusManager = LocalFocusManager.current
        val focusRequester = remember { FocusRequester() }
        var isPostEnabled by remember { mutableStateOf(false) }
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val iconTint = colorResource(R.color.primary_text)
                AppIconButton(Icons.Filled.Close, onClick = { onDismissClicked() }, tint = iconTint)
                Text(
                    text = stringResource(AppR.string.new_comment_title),
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.primary_text),
                    textAlign = TextAlign.Center,
                    style = AppTextStyles.Title.style
                )
                AppPrimaryButton(
                    stringResource(R.string.post),
                    onClick = {
                        focusManager.clearFocus()
                        onSubmitCommentClick()
                    },
                    modifier = Modifier.padding(end = 16.dp),
                    isLoading = isPosting,
                    enabled = isPostEnabled
                )
            }
            replyTarget?.let {
                ReplyingToBanner(it.authorName ?: "", it.commentText)
            }
            MentionsTextField(
                (if (mentionSuggestions.isEmpty()) Modifier.fillMaxSize() else Modifier.fillMaxWidth().fillMaxHeight(0.3f))
                    .focusRequester(focusRequester),
                mentionsString,
                commentFieldValue,
                { value ->
                    onTextFieldValueChange(value)
                    // Post is enabled only while the text is not blank; whitespace-only input
                    // keeps it disabled. It starts disabled until the first edit.
                    isPostEnabled = value.text.isNotBlank()
                },
                100,
                enabled = !isPosting,
                placeholder = stringResource(R.string.comment_hint),
                autoFocus = false
            )
            if (mentionSuggestions.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().background(colorResource(R.color.suggestions_background))
                ) {
                    mentionSuggestionItems(mentionSuggestions)
                }
            }
        }
        DisplayToxicCommentDialogIfPresent()
        // Focus is requested after the first composition, once the focusRequester modifier is
        // attached to the field. The field's own autoFocus is off, so this is the only automatic
        // focus.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
        // Back while writing returns to the comment list and drops the reply target instead of
        // leaving the screen.
        BackHandler { onDismissClicked() }
    }

    @Composable
    private fun DisplayBlockUserConfirmationDialogIfPresent() {
        AnimatedVisibility(visible = commentaryViewModel.showBlockUserDialog) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.blockUser() },
                confirmText = stringResource(R.string.block_user_confirm),
                onDismissRequest = { commentaryViewModel.dismissBlockUserDialog() },
                dismissText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.block_user_title)) },
                text = { Text(stringResource(R.string.block_user_message)) }
            )
        }
    }

    @Composable
    private fun DisplayDeleteConfirmationDialogIfPresent() {
        AnimatedVisibility(visible = commentaryViewModel.showDeleteDialog) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.deleteComment() },
                confirmText = stringResource(R.string.delete_comment_confirm),
                onDismissRequest = { commentaryViewModel.dismissDeleteDialog() },
                dismissText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.delete_comment_title)) },
                text = { Text(stringResource(R.string.delete_comment_message)) }
            )
        }
    }

    @Composable
    private fun DisplayReportConfirmationDialogIfPresent() {
        AnimatedVisibility(visible = commentaryViewModel.showReportDialog) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.reportComment() },
                confirmText = stringResource(R.string.report_comment_confirm),
                onDismissRequest = { commentaryViewModel.dismissReportDialog() },
                dismissText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.report_comment_title)) },
                text = { Text(stringResource(R.string.report_comment_message)) }
            )
        }
    }

    @Composable
    private fun DisplayToxicCommentDialogIfPresent() {
        val focusManager = LocalFocusManager.current
        AnimatedVisibility(visible = commentaryViewModel.showToxicCommentDialog) {
            // This is a plain captured variable, not Compose state. Both dialog callbacks share it
            // within one composition, so pressing confirm first stops a later dismiss from
            // clearing focus.
            var shouldClearFocus = remember { true }
            ConfirmationDialog(
                onConfirmClick = {
                    shouldClearFocus = false
                    commentaryViewModel.dismissToxicCommentDialog()
                },
                confirmText = stringResource(R.string.toxic_comment_confirm),
                dismissText = stringResource(R.string.toxic_comment_dismiss),
                onDismissClick = {
                    if (shouldClearFocus) {
                        focusManager.clearFocus()
                    }
                    commentaryViewModel.postToxicCommentAnyway()
                },
                title = { Text(stringResource(R.string.toxic_comment_title)) },
                text = { Text(text = commentaryViewModel.toxicCommentMessage) }
            )
        }
    }

    @Composable
    private fun DisplayGenericCommentaryError(commentaryErrorState: CommentaryErrorState) {
        when (commentaryErrorState) {
            is CommentaryErrorState.Error -> {
                val errorMessage = commentaryErrorState.error.message
                val message = if (errorMessage.isNullOrBlank()) {
                    activity.getString(R.string.generic_error_message)
                } else {
                    commentaryErrorState.error.message
                }
                // A null or blank error message falls back to the generic error string.
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                // Called after the toast so the error state can move on and the same error is not
                // shown again.
                commentaryViewModel.clearGenericError()
            }
            CommentaryErrorState.None -> {}
        }
    }

    // True while the list is at rest or being scrolled towards its top
    @Composable
    private fun LazyListState.isScrollingUp(): Boolean {
        var previousIndex by remember(this) { mutableStateOf(firstVisibleItemIndex) }
        var previousScrollOffset by remember(this) { mutableStateOf(firstVisibleItemScrollOffset) }
        return remember(this) {
            derivedStateOf {
                val scrollingUp = if (previousIndex != firstVisibleItemIndex) {
                    previousIndex > firstVisibleItemIndex
                } else {
                    previousScrollOffset >= firstVisibleItemScrollOffset
                }
                // The previous position is written inside the derived state, so each read compares
                // against the last position seen. Keying the remembers on this list state starts
                // the tracking afresh for a new list.
                previousIndex = firstVisibleItemIndex
                previousScrollOffset = firstVisibleItemScrollOffset
                scrollingUp
            }
        }.value
    }

    private fun LazyListScope.contextItems(
        commentaryItem: CommentaryItem,
        isCommentingAllowed: Boolean,
        showFlipAttribution: Boolean,
        onReplyClicked: ((ReplyTarget) -> Unit)? = null
    ) {
        // Status items get the status header; every other item gets the item header. Exactly one
        // of the two is emitted.
        if (commentaryItem.contentItem.isStatus) {
            item(key = "contextStatusHeader") {
                StatusContextHeader(
                    commentaryItem,
                    isCommentingAllowed,
                    onSectionLinkClicked = ::openSectionLink
                )
            }
        } else {
            item(key = "contextItemHeader") {
                ItemContextHeader(commentaryItem)
            }
        }
        // Flip attribution appears only when requested and the item has one. The likes and flips
        // lists pass false.
        if (showFlipAttribution) {
            val flipAttribution = commentaryItem.flipAttribution
            if (flipAttribution != null) {
                item(key = "flipAttribution") {
                    FlipAttributionHeader(
                        flipAttribution,
                        commentaryItem,
                        isCommentingAllowed,
                        onReplyClicked = onReplyClicked,
                        onSectionLinkClicked = ::openSectionLink
                    )
                }
            }
        }
    }

    private fun LazyListScope.commentCountItem(commentCount: Int) {
        item(key = "commentCount") {
            CommentCountHeader(commentCount)
        }
    }

    private fun LazyListScope.commentItems(
        canComment: Boolean,
        ownerId: String,
        comments: List<Commentary>,
        onReplyClicked: (ReplyTarget) -> Unit
    ) {
        // Comments are keyed by id, which must be unique among the loaded comments.
        items(comments, key = { it.id }) { comment ->
            CommentRow(
                comment,
                ownerId,
                canComment,
                onReplyClicked = onReplyClicked,
                onMentionClicked = { mention -> onMentionClicked(mention, comment.sectionLinks) }
            )
        }
    }

    private fun LazyListScope.moreCommentsItem() {
        item(key = "loadMoreCommentsButton") {
            AppTextButton(
                text = stringResource(R.string.load_more_comments),
                onClick = { commentaryViewModel.loadMoreComments() },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                colors = AppButtonDefaults.textButtonColors()
            )
        }
    }

    private fun LazyListScope.mentionSuggestionItems(mentionSuggestions: List<Mention>) {
        // Keys must be unique within the list; a LazyColumn rejects duplicate keys, so two
        // suggestions with the same remoteId cannot both be shown.
        items(mentionSuggestions, key = { it.remoteId }) { mention ->
            MentionSuggestionRow(mention, onClick = { mentionsViewModel.onMentionSelected(mention) })
        }
    }

    /**
     * A mention opens a section only when the comment's own links contain one with the same
     * remoteId. With null links or no match, nothing happens.
     */
    private fun onMentionClicked(mention: Mention, sectionLinks: List<ValidSectionLink>?) {
        if (sectionLinks != null) {
            val link = sectionLinks.firstOrNull { it.remoteId == mention.remoteId }
            if (link != null) {
                openSectionLink(link)
            }
            return
        }
    }

    private fun onReplyClicked(replyTarget: ReplyTarget) {
        // The old reply's mention is removed first, so switching reply targets never leaves two
        // reply mentions in the draft.
        clearReply()
        val mention = replyTarget.mention
        if (mention != null) {
            // The target's mention is added to the draft before the target is stored; a target
            // with no mention only sets the banner.
            mentionsViewModel.addMention(mention, true)
        }
        commentaryViewModel.replyTarget = replyTarget
    }

    /**
     * Removes the current target's mention from the draft and drops the target. Dismissing the new
     * comment sheet and starting another reply both rely on this.
     */
    private fun clearReply() {
        val replyTarget = commentaryViewModel.replyTarget
        if (replyTarget != null) {
            val mention = replyTarget.mention
            if (mention != null) {
                mentionsViewModel.removeMention(mention)
            }
        }
        commentaryViewModel.replyTarget = null
    }

    private fun openSectionLink(link: ValidSectionLink) {
        commentaryViewModel.openSectionLink(activity, link)
    }
}
