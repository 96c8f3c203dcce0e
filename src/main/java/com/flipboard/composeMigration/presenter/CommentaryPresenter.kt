/*
 * Builds the Compose UI of a commentary sheet for one feed item, switching between a list of
 * comments, likes or flips and an editor for writing a new comment or reply. The constructor wires
 * four activity-scoped view models: the commentary, likes and flips models all get the same item
 * built by CommentaryItemFactory, and the mentions model is seeded with any draft cached for that
 * item's ID. renderContent keeps the current tab in Compose state. A reply click in the list sets
 * a reply target and opens the editor, and dismissing or a completed post returns to the list. The
 * lifecycle observer reloads commentary on resume and caches the mention draft on pause, keyed by
 * the same item ID the constructor reads.
 */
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import app.commentary.ContextItemHeader
import app.commentary.ContextStatusHeader
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import res.R as AppR
import app.ui.button.FLButtonDefaults
import app.ui.button.FLIconButton
import app.ui.button.FLButtonWithLoading
import app.ui.button.FLTextButton
import com.flipboard.commentary.CommentaryResult2
import com.flipboard.commentary.CommentaryViewModel
import com.flipboard.commentary.FlipsCommentaryViewModel
import com.flipboard.commentary.LikesCommentaryViewModel
import com.flipboard.commentary.CommentaryRow
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.mentions.MentionsViewModel
import app.commentary.CommentaryThread
import app.commentary.CommentTab
import comments.CommentaryTarget
import app.commentary.MentionsCache
import app.commentary.ReplyContextBanner
import app.commentary.getEmptyThread
import res.R
import app.commentary.CommentCount
import app.commentary.CommentaryItem
import app.commentary.FlipAttributionWithCaption
import app.commentary.FlipsCountDisplay
import app.commentary.FlipsItem
import app.commentary.LikesCountDisplay
import app.commentary.LikesItem
import app.commentary.NewCommentButton
import app.commentary2.CommentaryHost
import app.feed.item.findFirstEligible
import app.feed.item.findFirstFeatured
import app.mentions.MentionItem
import app.ui.textview.HtmlText
import dialog.ConfirmationDialog
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope
import app.feed.item.MentionTarget
import app.feed.item.MentionTracker
import app.mentions.TextFieldWithMentions
import app.theme.AppTheme
import app.ui.textview.TagTextStyles
import resources.TagResources
import ui.CommentaryItemFactory

/**
 * Hosts the commentary UI for one feed item. The constructor throws IllegalArgumentException when
 * the factory cannot build a commentary item, so a failed build leaves no presenter at all. The
 * section, sharing flag and navFrom values are used only during construction.
 */
internal class CommentaryPresenter(
    val activity: ComponentActivity,
    private val item: FeedItem,
    section: Section,
    commentaryDisplayType: CommentTab,
    private val isCommentingAllowed: Boolean,
    isSharingAllowed: Boolean,
    navFrom: String
) : CommentaryHost {
    /**
     * The two screens the sheet crossfades between. The chosen tab lives in plain remember state
     * inside renderContent, so it starts at CommentList whenever that composition is created
     * afresh.
     */
    enum class ContentTab {
        CommentList, NewComment
    }

    /**
     * Obtained through activity.viewModels(), so these are scoped to the activity rather than to
     * this presenter. Their state outlives a single presenter and is shared with anything else in
     * the activity that asks for the same types.
     */
    val commentaryViewModel: CommentaryViewModel by activity.viewModels()
    val mentionsViewModel: MentionsViewModel by activity.viewModels()
    private val likesViewModel: LikesCommentaryViewModel by activity.viewModels()
    private val flipsViewModel: FlipsCommentaryViewModel by activity.viewModels()

    /**
     * Reassigned from rememberCoroutineScope every time CommentSheet composes; null until the list
     * has been shown once.
     */
    private var coroutineScope: CoroutineScope? = null

    /**
     * Lazy, so a single observer instance is created on first access and the same object is
     * returned on every later read.
     */
    override val lifecycle by lazy { createLifecycleObserver() }

    /**
     * Every view model is initialised here, before any composable reads them. A null result from
     * the factory throws before any view model has been touched.
     */
    init {
        val commentaryItem = CommentaryItemFactory.create(activity, item, section, isSharingAllowed, navFrom)
            ?: throw IllegalArgumentException("Unable to generate Commentary item")
        commentaryViewModel.init(commentaryItem, isCommentingAllowed, commentaryDisplayType)
        likesViewModel.setCommentItem(commentaryItem)
        flipsViewModel.setCommentItem(commentaryItem)
        // Restores the mentions text that onPause stored under the same item ID, so an unfinished
        // comment comes back when the item is reopened.
        val mentionsDraft = MentionsCache.getMentions(commentaryItem.itemId)
        mentionsViewModel.initialize(commentaryItem.service, mentionsDraft)

        commentaryViewModel.logDisplayTypeView(commentaryDisplayType)
    }

    fun createLifecycleObserver(): DefaultLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            // Runs on every resume, including the first one after creation, so coming back from
            // another screen refreshes the thread.
            commentaryViewModel.reloadCommentary()
        }

        override fun onPause(owner: LifecycleOwner) {
            // Keep the unfinished comment's mentions for the next time this item is opened
            MentionsCache.putMentions(commentaryViewModel.commentItem.itemId, mentionsViewModel.getMentionsStringState().value)
            super.onPause(owner)
        }
    }

    @Composable
    override fun renderContent() {
        // The tab state is declared inside the theme, so switching tabs recomposes only this
        // subtree.
        AppTheme {
            var contentTab by remember { mutableStateOf(ContentTab.CommentList) }
            Crossfade(targetState = contentTab) { tab ->
                when (tab) {
                    // The reply target is stored before the tab flips, so the editor already sees
                    // it on its first composition.
                    ContentTab.CommentList -> CommentSheet(onReplyClicked = { replyTarget ->
                        onReplyClicked(replyTarget)
                        contentTab = ContentTab.NewComment
                    })
                    ContentTab.NewComment -> {
                        // These states are read only inside the NewComment branch, so the list
                        // screen does not recompose when the draft or the suggestions change.
                        val mentionsString by mentionsViewModel.getMentionsStringState()
                        // Starts as an empty list until the flow emits; while the list is empty
                        // the editor hides the suggestions column and gives the text field the
                        // full height.
                        val mentionSuggestions by mentionsViewModel.getMentions().collectAsState(initial = emptyList())
                        val isPosting = commentaryViewModel.isSubmitting
                        NewCommentSheet(
                            commentFieldValue = mentionsViewModel.getTextFieldValueState().value,
                            mentionsString = mentionsString,
                            mentionSuggestions = mentionSuggestions,
                            isPosting = isPosting,
                            replyTarget = commentaryViewModel.replyTarget,
                            onTextFieldValueChange = {
                                mentionsViewModel.onMentionInputTextUpdated(it)
                                commentaryViewModel.onCommentTextChanged(it.text)
                            },
                            onDismissClicked = {
                                clearReply()
                                contentTab = ContentTab.CommentList
                            },
                            onSubmitCommentClick = {
                                commentaryViewModel.addCommentWithLogin(activity, mentionsString, false) {
                                    mentionsViewModel.clear()
                                    contentTab = ContentTab.CommentList
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    @Composable
    fun CommentSheet(onReplyClicked: (CommentaryRow) -> Unit) {
        // rememberCoroutineScope hands back the same scope for as long as this call stays in
        // composition, so the field is overwritten with an unchanged scope on ordinary
        // recompositions.
        coroutineScope = rememberCoroutineScope()
        // An empty thread stands in until the first emission, so the first frame shows the header
        // with no comment rows.
        val commentThread by commentaryViewModel.commentsThread()
            .collectAsState(initial = getEmptyThread())
        val commentCount = commentaryViewModel.commentCount.collectAsState().value
        // An item that takes no replies and has no comments has nothing to list below its header.
        val isHeaderOnly = commentaryViewModel.displayType == CommentTab.COMMENTS && !item.canReply && commentCount == 0
        val genericErrorState = commentaryViewModel.threadState.collectAsState().value
        // In the header-only case the list shows only the context header, a 16dp spacer and no
        // count row; the new-comment button is absent as well.
        if (isHeaderOnly) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(colorResource(R.color.commentary_background)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                contextItems(
                    commentaryViewModel.commentItem,
                    isCommentingAllowed,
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
        commentThread: CommentaryThread,
        commentCount: Int,
        genericErrorState: CommentaryResult2,
        onReplyToCommentClicked: (CommentaryRow) -> Unit
    ) {
        // The thread, count and error arguments matter only for the COMMENTS tab, because likes
        // and flips read their own view models.
        when (commentaryViewModel.displayType) {
            CommentTab.COMMENTS -> CommentsSheetContent(
                modifier,
                commentThread,
                commentCount,
                genericErrorState,
                onReplyToCommentClicked
            )
            CommentTab.LIKES -> LikesSheetContent()
            CommentTab.FLIPS -> FlipsSheetContent()
        }
    }

    @Composable
    fun CommentsSheetContent(
        modifier: Modifier = Modifier,
        commentThread: CommentaryThread,
        commentCount: Int,
        commentaryErrorState: CommentaryResult2,
        onReplyToCommentClicked: (CommentaryRow) -> Unit
    ) {
        val commentaryItem = commentaryViewModel.commentItem
        val listState = rememberLazyListState()
        // Read during composition, so the sheet recomposes whenever the scroll direction flips and
        // the new-comment button can show or hide.
        val isScrollingUp = listState.isScrollingUp()
        Box(modifier = modifier.background(colorResource(R.color.commentary_background))) {
            // Rows come in a fixed order: context header, comment count, comments, an optional
            // load-more button, then a bottom spacer.
            LazyColumn(state = listState) {
                contextItems(commentaryItem, isCommentingAllowed, true, onReplyToCommentClicked)
                commentCountItem(commentCount)
                // The 80dp spacer appears both when comments exist and when the list is empty but
                // replies are allowed. It lets the last row scroll clear of the floating button,
                // which sits 24dp in from the corner.
                if (commentCount > 0) {
                    commentItems(
                        item.canReply,
                        commentaryItem.authorId,
                        commentThread.thread,
                        onReplyToCommentClicked
                    )
                    // The load-more row is added only while the thread still reports a page key.
                    if (commentThread.hasPageKey()) {
                        moreCommentsItem()
                    }
                    // The spacer's fixed key keeps its identity stable as pages of comments are
                    // appended above it.
                    item(key = "fab_spacer") { Spacer(modifier = Modifier.height(80.dp)) }
                } else if (item.canReply) {
                    item { Spacer(modifier = Modifier.height(80.dp)) }
                }
            }
            val density = LocalDensity.current
            // The button shows only for items that accept replies, and only while the list is at
            // rest or moving toward its top; scrolling down hides it.
            AnimatedVisibility(
                visible = item.canReply && isScrollingUp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
                enter = slideInVertically(initialOffsetY = { with(density) { 56.dp.roundToPx() } }) + fadeIn(),
                exit = fadeOut(animationSpec = keyframes { durationMillis = 150 })
            ) {
                // Opens the editor with a row that carries no comment and no name, which starts a
                // top-level comment rather than a reply.
                NewCommentButton(Modifier, onSelect = { onReplyToCommentClicked(CommentaryRow.CommentRow(null, null)) })
            }
        }
        // These dialogs sit outside the Box, so they overlay the whole sheet. Each one shows while
        // its view-model flag is set.
        DisplayBlockUserConfirmationDialogIfPresent()
        DisplayDeleteConfirmationDialogIfPresent()
        DisplayReportConfirmationDialogIfPresent()
        // Shows a toast for an error state and resets the thread state, which by default is the
        // reset this call uses.
        DisplayGenericCommentaryError(commentaryErrorState)
    }

    @Composable
    fun FlipsSheetContent() {
        val commentaryItem = commentaryViewModel.commentItem
        val flips by flipsViewModel.observeCommentaries().collectAsState(initial = emptyList())
        val errorState = flipsViewModel.observeState().collectAsState()
        // The error is handled with flipsViewModel's own reset, not the thread reset that
        // DisplayGenericCommentaryError uses by default.
        if (errorState.value != CommentaryResult2.Empty) {
            DisplayGenericCommentaryError(errorState.value, flipsViewModel::resetState)
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                // Passing false with no reply callback shows only the item header here, without
                // the flip attribution row.
                contextItems(commentaryItem, isCommentingAllowed, false)
                // The count is the size of the loaded list, so it reads 0 until the flow's first
                // emission.
                item(key = "flipsCount") { FlipsCountDisplay(flips.size) }
                items(flips) { flip ->
                    FlipsItem(flip, onLinkSelected = ::openSectionLink)
                }
            }
        }
    }

    @Composable
    fun LikesSheetContent() {
        val commentaryItem = commentaryViewModel.commentItem
        // Likes are keyed by id below; keys in a lazy column must be unique, so two likes with the
        // same id would make the list throw.
        val likes by likesViewModel.observeCommentaries().collectAsState(initial = emptyList())
        val errorState = likesViewModel.observeState().collectAsState()
        if (errorState.value != CommentaryResult2.Empty) {
            DisplayGenericCommentaryError(errorState.value, likesViewModel::resetState)
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                contextItems(commentaryItem, isCommentingAllowed, false)
                item(key = "likesCount") { LikesCountDisplay(likes.size) }
                items(likes, key = { it.id }) { like ->
                    LikesItem(like, item.type, onLinkSelected = ::openSectionLink)
                }
            }
        }
    }

    @Composable
    fun NewCommentSheet(
        commentFieldValue: TextFieldValue,
        mentionsString: MentionTracker,
        mentionSuggestions: List<MentionTarget>,
        isPosting: Boolean,
        replyTarget: CommentaryRow?,
        onTextFieldValueChange: (TextFieldValue) -> Unit,
        onDismissClicked: () -> Unit,
        onSubmitCommentClick: () -> Unit,
    ) {
        val focusManager = LocalFocusManager.current
        val focusRequester = remember { FocusRequester() }
        // Post starts disabled and is enabled only after an edit whose text is not blank; for
        // example, a field holding just "  " keeps it disabled.
        var isPostEnabled by remember { mutableStateOf(false) }
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val iconTint = colorResource(R.color.primary_text)
                FLIconButton(Icons.Filled.Close, onClick = { onDismissClicked() }, tint = iconTint)
                Text(
                    text = stringResource(AppR.string.new_comment_title),
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.primary_text),
                    textAlign = TextAlign.Center,
                    style = TagTextStyles.Title.regular
                )
                // Focus is cleared before submitting, so the keyboard closes before the posting
                // state disables the field.
                FLButtonWithLoading(
                    text = stringResource(R.string.post),
                    onClick = {
                        focusManager.clearFocus()
                        onSubmitCommentClick()
                    },
                    modifier = Modifier.padding(end = 16.dp),
                    isLoading = isPosting,
                    enabled = isPostEnabled
                )
            }
            // The banner shows only for a target with a non-null key. The takeIf guarantees that,
            // so the empty-string fallback is never reached.
            replyTarget?.takeIf { it.key != null }?.let {
                ReplyContextBanner(it.key ?: "", it.title)
            }
            // With no suggestions the field fills the sheet; otherwise it takes 30% of the height
            // and the suggestion list fills the rest.
            TextFieldWithMentions(
                (if (mentionSuggestions.isEmpty()) Modifier.fillMaxSize() else Modifier.fillMaxWidth().fillMaxHeight(0.3f))
                    .focusRequester(focusRequester),
                mentionsString,
                commentFieldValue,
                onValueChange = { value ->
                    onTextFieldValueChange(value)
                    isPostEnabled = value.text.isNotBlank()
                },
                maxLines = 100,
                enabled = !isPosting,
                placeholder = stringResource(R.string.comment_hint),
                singleLine = false
            )
            if (mentionSuggestions.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().background(colorResource(R.color.suggestions_background))
                ) {
                    mentionSuggestionItems(mentionSuggestions)
                }
            }
        }
        // The toxic-comment dialog is composed with the editor, so it can appear over the draft
        // the user just tried to post.
        DisplayToxicCommentDialogIfPresent()
        // Keyed on Unit, this runs once each time the editor enters composition, requesting focus
        // so the field is ready for typing.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
        // System back does the same as the close button: it clears the reply and returns to the
        // list.
        BackHandler { onDismissClicked() }
    }

    /**
     * Confirming runs the view-model action, and a dismiss request just resets the flag to false
     * so the dialog animates out.
     */
    @Composable
    private fun DisplayBlockUserConfirmationDialogIfPresent() {
        AnimatedVisibility(visible = commentaryViewModel.isBlocking) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.blockComment() },
                confirmText = stringResource(R.string.block_user_confirm),
                onDismissRequest = { commentaryViewModel.isBlocking = false },
                dismissText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.block_user_title)) },
                text = { Text(stringResource(R.string.block_user_message)) }
            )
        }
    }

    /**
     * Follows the same pattern as the block dialog, with isDeleting as the flag that controls
     * visibility.
     */
    @Composable
    private fun DisplayDeleteConfirmationDialogIfPresent() {
        AnimatedVisibility(visible = commentaryViewModel.isDeleting) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.deleteSelectedComment() },
                confirmText = stringResource(R.string.delete_comment_confirm),
                onDismissRequest = { commentaryViewModel.isDeleting = false },
                dismissText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.delete_comment_title)) },
                text = { Text(stringResource(R.string.delete_comment_message)) }
            )
        }
    }

    /**
     * Follows the same pattern as the block dialog, with isReporting as the flag that controls
     * visibility.
     */
    @Composable
    private fun DisplayReportConfirmationDialogIfPresent() {
        AnimatedVisibility(visible = commentaryViewModel.isReporting) {
            ConfirmationDialog(
                onConfirmClick = { commentaryViewModel.reportSelectedComment() },
                confirmText = stringResource(R.string.report_comment_confirm),
                onDismissRequest = { commentaryViewModel.isReporting = false },
                dismissText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.report_comment_title)) },
                text = { Text(stringResource(R.string.report_comment_message)) }
            )
        }
    }

    @Composable
    private fun DisplayToxicCommentDialogIfPresent() {
        val focusManager = LocalFocusManager.current
        AnimatedVisibility(visible = commentaryViewModel.isToxicWarningShown) {
            // Starts true, and confirming sets it to false. That skips clearing focus on the
            // dismiss path and is reported to logToxicWarningExit when the dialog closes.
            var shouldClearFocus = remember { true }
            dialogs.ConfirmationDialog(
                onConfirm = {
                    shouldClearFocus = false
                },
                confirmText = stringResource(R.string.toxic_comment_confirm),
                dismissText = stringResource(R.string.toxic_comment_dismiss),
                onDismiss = {
                    if (shouldClearFocus) {
                        focusManager.clearFocus()
                    }
                    // Posting anyway sends the same text again with the force flag set.
                    commentaryViewModel.addCommentWithLogin(activity, mentionsViewModel.getMentionsStringState().value, true) {
                        mentionsViewModel.clear()
                    }
                },
                onDismissRequest = {
                    commentaryViewModel.logToxicWarningExit(shouldClearFocus)
                    commentaryViewModel.isToxicWarningShown = false
                },
                title = { Text(stringResource(R.string.toxic_comment_title)) },
                text = {
                    HtmlText(stringResource(TagResources.toxicCommentWarning, commentaryViewModel.communityGuidelinesUrl()))
                }
            )
        }
    }

    @Composable
    private fun DisplayGenericCommentaryError(
        commentaryErrorState: CommentaryResult2,
        resetState: () -> Unit = commentaryViewModel::resetThreadState,
    ) {
        // For an Error, the server message is used when present, otherwise the generic one; for
        // example, a message of " " counts as blank and falls back to generic. The state is reset
        // after the toast so the next composition sees Empty.
        when (commentaryErrorState) {
            is CommentaryResult2.Error -> {
                val errorMessage = commentaryErrorState.flapResult.errorMessage
                val message = if (errorMessage.isNullOrBlank()) {
                    activity.getString(R.string.generic_error_message)
                } else {
                    errorMessage
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                resetState()
            }
            CommentaryResult2.Empty -> {}
        }
    }

    // True while the list is at rest or being scrolled towards its top
    @Composable
    private fun LazyListState.isScrollingUp(): Boolean {
        // The last seen index and offset are remembered per list state; the derived state compares
        // the current position against them and then stores it.
        var previousIndex by remember(this) { mutableStateOf(firstVisibleItemIndex) }
        var previousScrollOffset by remember(this) { mutableStateOf(firstVisibleItemScrollOffset) }
        return remember(this) {
            derivedStateOf {
                // A change in first visible item decides by index; for example, 3 to 2 means
                // scrolling up. On the same item the offset decides: 40 to 10 is up, 10 to 40 is
                // down, and an equal offset counts as up.
                val scrollingUp = if (previousIndex != firstVisibleItemIndex) {
                    previousIndex > firstVisibleItemIndex
                } else {
                    previousScrollOffset >= firstVisibleItemScrollOffset
                }
                previousIndex = firstVisibleItemIndex
                previousScrollOffset = firstVisibleItemScrollOffset
                scrollingUp
            }
        }.value
    }

    /**
     * Adds the header rows shared by every tab, each under a fixed key, so this may run only once
     * per lazy column. Status items get a header with clickable mentions, while other items get a
     * plain header. The flip attribution row is added only when asked for and when the item has an
     * attribution.
     */
    private fun LazyListScope.contextItems(
        commentaryItem: CommentaryTarget,
        isCommentingAllowed: Boolean,
        showFlipAttribution: Boolean,
        onReplyClicked: ((CommentaryRow) -> Unit)? = null
    ) {
        // Built again each time the lazy column's content lambda runs.
        val contextItem = CommentaryItemFactory.contextItem(item)
        if (item.isStatus) {
            item(key = "contextStatusHeader") {
                ContextStatusHeader(
                    contextItem,
                    isCommentingAllowed,
                    onMentionSelected = { mention -> onMentionClicked(mention, item.sectionLinks?.mapNotNull { it.toValidSectionLink() }) }
                )
            }
        } else {
            item(key = "contextItemHeader") {
                ContextItemHeader(contextItem)
            }
        }
        if (showFlipAttribution) {
            val flipAttribution = commentaryItem.attribution
            if (flipAttribution != null) {
                item(key = "flipAttribution") {
                    // Replying from the attribution row is offered only when commenting is allowed
                    // and a reply callback was passed, so the likes and flips tabs never offer it.
                    FlipAttributionWithCaption(
                        flipAttribution,
                        flipAttribution.captionText,
                        flipAttribution.isContextItem,
                        isCommentingAllowed && onReplyClicked != null,
                        commentaryViewModel.buildOverflowOptions(LocalContext.current, commentaryViewModel.isEmbedded, null),
                        onReplySelect = { onReplyClicked?.invoke(CommentaryRow.AttributionRow(flipAttribution)) },
                        onClickAuthor = { flipAttribution.sectionLinks?.findFirstEligible()?.let { openSectionLink(it) } },
                        onClickMagazine = { flipAttribution.sectionLinks?.findFirstFeatured()?.let { openSectionLink(it) } },
                        onMentionSelected = { mention -> onMentionClicked(mention, flipAttribution.sectionLinks) }
                    )
                }
            }
        }
    }

    private fun LazyListScope.commentCountItem(commentCount: Int) {
        item(key = "commentCount") {
            CommentCount(commentCount)
        }
    }

    private fun LazyListScope.commentItems(
        canComment: Boolean,
        ownerId: String,
        comments: List<Commentary>,
        onReplyClicked: (CommentaryRow) -> Unit
    ) {
        // Comments are keyed by id, so an id that repeats within the thread would make the list
        // throw.
        items(comments, key = { it.id }) { comment ->
            CommentaryItem(
                comment,
                null,
                canComment,
                commentaryViewModel.buildOverflowOptions(LocalContext.current, commentaryViewModel.isEmbedded, comment),
                onReplySelect = { onReplyClicked(CommentaryRow.CommentRow(comment, comment.authorDisplayName)) },
                onClickAuthor = { comment.sectionLinks?.findFirstEligible()?.let { openSectionLink(it) } },
                onMentionSelected = { mention -> onMentionClicked(mention, comment.sectionLinks) }
            )
        }
    }

    private fun LazyListScope.moreCommentsItem() {
        item(key = "loadMoreCommentsButton") {
            FLTextButton(
                text = stringResource(R.string.load_more_comments),
                onClick = { commentaryViewModel.loadMoreSelected() },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                colors = FLButtonDefaults.textButtonColors
            )
        }
    }

    private fun LazyListScope.mentionSuggestionItems(mentionSuggestions: List<MentionTarget>) {
        // Suggestions are keyed by targetId, and selecting one hands it to the mentions model to
        // insert into the field.
        items(mentionSuggestions, key = { it.targetId }) { mention ->
            MentionItem(Modifier, mention, onMentionSelected = { mentionsViewModel.selectMention(mention) })
        }
    }

    /**
     * Opens the link whose remoteId matches the mention's targetId. Nothing happens when the list
     * is null or no link matches.
     */
    fun onMentionClicked(mention: MentionTarget, sectionLinks: List<ValidSectionLink>?) {
        if (sectionLinks != null) {
            val link = sectionLinks.firstOrNull { it.remoteId == mention.targetId }
            if (link != null) {
                openSectionLink(link)
            }
            return
        }
    }

    /**
     * The previous reply is cleared first, so its inserted mention is removed before the new
     * target's mention goes in. The target is stored last, after its mention has been added.
     */
    fun onReplyClicked(replyTarget: CommentaryRow) {
        clearReply()
        val mention = replyTarget.link
        if (mention != null) {
            mentionsViewModel.selectMention(mention, true)
        }
        commentaryViewModel.replyTarget = replyTarget
    }

    /**
     * Removes the mention the current target added, if any, then clears the target. Calling it
     * with no target only sets the target to null.
     */
    fun clearReply() {
        val replyTarget = commentaryViewModel.replyTarget
        if (replyTarget != null) {
            val mention = replyTarget.link
            if (mention != null) {
                mentionsViewModel.removeMention(mention)
            }
        }
        commentaryViewModel.replyTarget = null
    }

    /**
     * Navigation goes through the view model, which is given the activity to open the section
     * from.
     */
    fun openSectionLink(link: ValidSectionLink) {
        commentaryViewModel.openSection(activity, link)
    }
}
