/*
 * Holds the state of a comment thread screen for one target: it loads pages, adds, deletes and
 * filters comments and exposes them to the UI. init must run first, because it sets the lateinit
 * target and tab that every other method reads, and it starts the first refresh. Comments live in
 * a private StateFlow that commentsThread re-emits, errors go to threadState, and commentCount is
 * recomputed by updateTotalCommentCount after each change. Deleting, blocking and reporting take
 * two steps: an overflow option stores the pending comment and raises a flag, then a confirming
 * call acts on the stored comment.
 */
package com.flipboard.commentary

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clipboard.ClipboardHelper
import app.commentary.CommentFailureReason
import comments.CommentaryTarget
import app.commentary.CommentTab
import app.commentary.CommentaryThread
import app.commentary.OverflowMenuOption
import app.commentary.OverflowOptionType
import app.commentary.addComment
import app.commentary.appendThread
import app.commentary.filterComments
import app.commentary.getEmptyThread
import app.commentary.removeComment
import app.feed.item.MentionTracker
import app.resources.R
import app.user.UserRepository
import com.flipboard.commentary.CommentaryResult2
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.data.FlapResult
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/**
 * Login, email verification, muting, navigation and usage-event creation are passed in as
 * functions, so this class only decides when to call them and with which item fields.
 */
class CommentaryViewModel(
    private val repository: CommentaryRepository,
    private val userRepository: UserRepository,
    private val notifyItemChanged: (itemKey: String, itemSource: String) -> Unit,
    private val openSectionLink: (Context, ValidSectionLink, String) -> Unit,
    val isLoggedInToService: (service: String) -> Boolean,
    val loginService: (Context, String, String, (Boolean) -> Unit) -> Unit,
    val isCurrentUserEmailVerified: () -> Boolean,
    val showVerifyEmailPrompt: (Context, String, String, String, String) -> Unit,
    private val muteAuthorFunction: (sourceId: String?, authorId: String?, authorUsername: String?) -> Unit,
    private val getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent?,
    val communityGuidelinesUrl: () -> String,
) : ViewModel() {
    /**
     * Sent as the source argument to the login call, the verify-email prompt and section
     * navigation.
     */
    private val usageSource = "social_card"
    /**
     * True only while the repository add call is in flight.
     */
    var isSubmitting by mutableStateOf(false)

    /**
     * Raised by the REMOVE option and cleared only after a successful delete, so it stays true
     * when the delete fails.
     */
    var isDeleting by mutableStateOf(false)

    /**
     * Raised by the BLOCK option; blockComment clears it whether or not the block succeeds.
     */
    var isBlocking by mutableStateOf(false)

    /**
     * Raised by the REPORT option and cleared only after a successful flag.
     */
    var isReporting by mutableStateOf(false)

    var isToxicWarningShown by mutableStateOf(false)

    /**
     * When this is a comment row, the next added comment is sent as a reply; a successful add
     * clears it.
     */
    var replyTarget by mutableStateOf<CommentaryRow?>(null)

    /**
     * Starts true so the first load shows as refreshing; only a refresh with resetEmptyState sets
     * it back to false.
     */
    var isRefreshing by mutableStateOf(true)

    var canSubmit by mutableStateOf(false)

    val commentCount = MutableStateFlow(0)

    /**
     * Carries load and action errors; Empty means there is nothing to report, and resetThreadState
     * puts it back to Empty.
     */
    val threadState = MutableStateFlow<CommentaryResult2>(CommentaryResult2.Empty)
    private val commentsState = MutableStateFlow(getEmptyThread())
    /**
     * Set to Loading after a successful add and returned to Idle by onCommentTextChanged.
     */
    private val submitState = MutableStateFlow<CommentaryState>(CommentaryState.Idle)

    lateinit var commentItem: CommentaryTarget
        private set
    lateinit var displayType: CommentTab
        private set

    var isEmbedded: Boolean = false
        private set
    /**
     * Pending targets of the two-step actions, stored by the overflow options and read by the
     * confirming calls.
     */
    private var commentToBlock: Commentary? = null
    private var commentToDelete: Commentary? = null
    private var commentToReport: Commentary? = null

    /**
     * Must be called before any other method, because they all read the lateinit commentItem.
     */
    fun init(commentItem: CommentaryTarget, isEmbedded: Boolean, displayType: CommentTab) {
        this.commentItem = commentItem
        this.isEmbedded = isEmbedded
        this.displayType = displayType

        viewModelScope.launch {
            refreshCommentary(true)
        }
    }

    /**
     * Refreshes the current user only while the email is unverified, so a user who verified
     * elsewhere can comment without restarting the screen.
     */
    fun syncCurrentUser() {
        viewModelScope.launch {
            if (!isCurrentUserEmailVerified()) {
                userRepository.refreshCurrentUser()
            }
        }
    }

    fun onCommentTextChanged(updatedText: String)  {
        // Whitespace-only text counts as empty, so "  " leaves submit disabled.
        canSubmit = !updatedText.isBlank()

        // Once the user edits the text again, a finished submit goes back to idle
        if (submitState.value == CommentaryState.Loading) {
            submitState.value = CommentaryState.Idle
        }
    }

    fun addCommentWithLogin(context: Context,
                            mentionsString: MentionTracker,
                            isAfterLogin: Boolean,
                            onAddCommentComplete: () -> Unit) {
        viewModelScope.launch {
            // When the user is not logged in, this logs in and then calls itself again with
            // isAfterLogin set to true; a failed login ends the attempt silently.
            if (! isLoggedInToService(commentItem.service)) {
                loginService(context, commentItem.service, usageSource) { success ->
                    if (success) addCommentWithLogin(context, mentionsString, true, onAddCommentComplete)
                }
                return@launch
            }

            val addCommentResult = addComment(mentionsString, isAfterLogin)
            // In this flow Loading is the state returned for a successful add.
            if (addCommentResult is CommentaryState.Loading) {
                onAddCommentComplete()

                notifyItemChanged(commentItem.itemKey, commentItem.itemSource)
            } else if (addCommentResult is CommentaryState.Failure && addCommentResult.failureReason == CommentFailureReason.UNVERIFIED_USER) {
                showVerifyEmailPrompt(context, commentItem.itemKey, commentItem.authorId, "comment", usageSource)
            } else {
                Toast.makeText(context, context.getString(R.string.commentary_generic_comment_error_message), Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun addComment(mentions: MentionTracker, isAfterLogin: Boolean): CommentaryState {
        isSubmitting = true
        val replyComment = (replyTarget as? CommentaryRow.CommentRow)?.commentary
        // Replies always point at the root comment: replying to B, whose parentId is A, sends A,
        // so threads stay one level deep.
        val commentId = replyComment?.let { comment -> comment.parentId ?: comment.id }
        val result = repository.addComment(
            mentions.trimmedText,
            mentions.toMentionLinks(),
            commentId, commentItem, isAfterLogin
        )

        val addCommentState = result.second
        isSubmitting = false
        if (addCommentState == CommentaryState.Loading) {
            val commentResponse = result.first
            // Without a returned comment the thread cannot be patched locally, so it is reloaded
            // in full.
            if (commentResponse == null) {
                refreshCommentary()
            } else {
                commentsState.value = commentsState.value.addComment(commentResponse)
            }

            updateTotalCommentCount()
            replyTarget = null
            submitState.value = addCommentState
        } else if (addCommentState is CommentaryState.Failure && addCommentState.failureReason == CommentFailureReason.TOXIC_COMMENT_WARNING) {
            // Only the toxic-comment failure is handled here; the caller shows every other failure
            // to the user.
            isToxicWarningShown = true
            logToxicWarningShown()
        }

        return addCommentState
    }

    /**
     * Returns null, and leaves commentCount unchanged, when the paged header refresh gives no
     * items.
     */
    private suspend fun updateTotalCommentCount(): Int? {
        // For unpaged comments just use the size
        val commentCount: Int? = if (!commentsState.value.hasPageKey()) {
            commentsState.value.thread.size
        } else {
            // Else we need to refresh the commentary header information
            val refreshResult = repository.refreshCommentActivity(commentItem.commentaryId)
            refreshResult.items?.firstOrNull()?.commentCount
        }

        if (commentCount != null) {
            this.commentCount.value = commentCount
        }

        return commentCount
    }

    /**
     * The default argument is read at call time, so a call with no argument acts on whatever the
     * BLOCK option last stored.
     */
    fun blockComment(comment: Commentary? = commentToBlock) {
        viewModelScope.launch {
            val userId = comment?.userId
            if (userId == null) {
                // A missing comment or user id is shown as an error with an empty FlapResult.
                threadState.emit(CommentaryResult2.Error(FlapResult()))
            } else {
                val blockedIds = mutableListOf<String>()
                val blockResult = repository.block(userId)
                if (blockResult.isSuccess) {
                    // A reply is removed only if its parent's id was already collected when the
                    // reply is checked, besides every comment written by the blocked user.
                    val filteredComments = commentsState.value.filterComments {
                        val shouldFilter = it.userId == userId
                        // Store all commentIds that matched so we can filter out all replies to the author's comments
                        if (shouldFilter) blockedIds.add(it.id ?: "")
                        shouldFilter || (it.isReply && blockedIds.contains(it.parentId))
                    }

                    commentsState.value = filteredComments
                    updateTotalCommentCount()
                } else {
                    threadState.emit(CommentaryResult2.Error(blockResult))
                }
            }

            commentToBlock = null
            isBlocking = false
        }
    }

    private fun muteComment(comment: Commentary) {
        viewModelScope.launch {
            // After muting, the whole thread is reloaded instead of being filtered locally.
            muteAuthorFunction(comment.sourceId, comment.userId, comment.userName)
            refreshCommentary()
        }
    }

    /**
     * Clears the local thread first, so a paged target then loads from its first page, because
     * loadMoreSelected treats an empty thread as having no page yet.
     */
    private suspend fun refreshCommentary(resetEmptyState: Boolean = false) {
        commentsState.value = getEmptyThread()
        if (commentItem.isPaged()) {
            // loadMoreSelected launches its own coroutine, so the count update below can run
            // before this page arrives.
            loadMoreSelected()
        } else {
            if (resetEmptyState) {
                // The short delays keep the refreshing indicator from flickering when a load
                // returns quickly.
                delay(250L)
                isRefreshing = true
            }

            // Fully refresh the comment thread
            val commentThread = repository.refreshCommentaryThread(commentItem.commentaryId)
            val thread = commentThread.first
            // The repository returns the thread together with a status, and the thread is used
            // only when the status is Empty; any other status is sent to threadState.
            if (thread != null && commentThread.second == CommentaryResult2.Empty) {
                commentsState.value = thread
            } else {
                threadState.emit(commentThread.second)
            }
        }

        updateTotalCommentCount()

        if (resetEmptyState) {
            delay(250L)
            isRefreshing = false
        }
    }

    fun reloadCommentary() {
        viewModelScope.launch {
            refreshCommentary()
        }
    }

    fun requestDeleteComment(commentaryToDelete: Commentary) {
        commentToDelete = commentaryToDelete
        isDeleting = true
    }

    fun deleteSelectedComment() {
        viewModelScope.launch {
            // The local val shadows the property, so clearing the pending comment below needs the
            // this@ qualifier.
            val commentToDelete = commentToDelete ?: return@launch

            // On failure the pending comment and isDeleting stay set, so the same delete can be
            // confirmed again.
            val deleteResult = repository.deleteComment(
                commentToDelete,
                commentItem.commentaryId
            )

            if (deleteResult.isSuccess) {
                // Process the delete purely client side
                this@CommentaryViewModel.commentToDelete = null
                isDeleting = false

                val updated = commentsState.value.removeComment(commentToDelete)
                commentsState.value = updated

                updateTotalCommentCount()
            } else {
                threadState.emit(CommentaryResult2.Error(deleteResult))
            }
        }
    }

    //region -- compose overflow menu --------------------------------------------------
    fun buildOverflowOptions(context: Context, isEmbedded: Boolean, comment: Commentary?): List<OverflowMenuOption> {
        // REMOVE is offered only outside embedded views for deletable comments, COPY is always
        // offered, and BLOCK, MUTE and REPORT only outside embedded views for comments the user
        // did not write; each action receives the comment at click time.
        return buildList {
            if (!isEmbedded && comment?.canDelete == true) {
                add(OverflowMenuOption(OverflowOptionType.REMOVE, { curComment ->
                    curComment?.let { comment: Commentary ->
                        requestDeleteComment(comment)
                    }
                }))
            }

            add(OverflowMenuOption(
                OverflowOptionType.COPY, { curComment ->
                    // Fall back on the item's caption when no comment is selected
                    val text = curComment?.text ?: commentItem.attribution?.captionText
                    if (text != null) {
                        ClipboardHelper.copy(context, text)
                    }
                }))
            if (!isEmbedded && comment != null && !isOwnComment(comment)) {
                add(OverflowMenuOption(
                    OverflowOptionType.BLOCK, { curComment ->
                        commentToBlock = curComment
                        isBlocking = true
                    }))

                add(OverflowMenuOption(
                    OverflowOptionType.MUTE, { curComment ->
                        curComment?.let { muteComment(it) }
                    }))

                add(OverflowMenuOption(
                    OverflowOptionType.REPORT, { curComment ->
                        commentToReport = curComment
                        isReporting = true
                    }))
            }
        }
    }

    fun isOwnComment(comment: Commentary?): Boolean {
        // If both the comment and the current user id are null, this returns true.
        return comment?.userId == userRepository.currentUserId
    }

    /**
     * Fetches the next page only when the thread has a page key, or is empty so the first page is
     * needed; once the last page has arrived without a key, calls do nothing.
     */
    fun loadMoreSelected() {
        viewModelScope.launch {
            val curState = commentsState.value
            if (curState.hasPageKey() || curState == getEmptyThread()) {
                val pageKey = curState.pageKey
                val thread = repository.loadCommentaryThread(commentItem.commentaryId, pageKey)
                // If there was an exception, display an error
                if (thread.second != CommentaryResult2.Empty) {
                    threadState.emit(thread.second)
                } else {
                    thread.first?.let {
                        // New pages are appended to the state read before the request.
                        commentsState.value = curState.appendThread(it)
                        updateTotalCommentCount()
                    }
                }
            }
        }
    }

    //region - template local events ---------------------------------------------------------------
    fun openSection(context: Context, validSectionLink: ValidSectionLink) {
        openSectionLink(context, validSectionLink, usageSource)
    }

    fun reportSelectedComment() {
        viewModelScope.launch {
            // Reads the pending comment that the REPORT option stored; with none set, nothing is
            // sent.
            val commentToReport = commentToReport ?: return@launch

            val flagResult = repository.flagComment(commentItem, commentToReport)

            if (flagResult.isSuccess) {
                // if successful, mute the user and block the comment
                muteComment(commentToReport)
                blockComment(commentToReport)

                this@CommentaryViewModel.commentToReport = null
                isReporting = false
            } else {
                // On failure the pending report stays set, so it can be retried.
                threadState.emit(CommentaryResult2.Error(flagResult))
            }
        }
    }

    fun logDisplayTypeView(commentaryDisplayType: CommentTab) {
        // The when covers every tab, so a new CommentTab value must be added here before this
        // compiles.
        val action = when (commentaryDisplayType) {
            CommentTab.COMMENTS -> UsageEvent.EventAction.social_card_view
            CommentTab.LIKES -> UsageEvent.EventAction.social_likes
            CommentTab.FLIPS -> UsageEvent.EventAction.social_flips
        }

        // Nothing is logged when the provider returns no event.
        getCommonItemUsageEvent(
            UsageEvent.EventCategory.item, action,
            commentItem.itemKey, commentItem.itemSource)?.let { event ->
            event.set(UsageEvent.CommonEventData.nav_from, commentItem.navFrom)
            event.submit(true)
        }
    }

    fun logShowHiddenComment() {
        getCommonItemUsageEvent(
            UsageEvent.EventCategory.social, UsageEvent.EventAction.show_hidden_comment,
            commentItem.itemKey, commentItem.itemSource)?.let { event: UsageEvent ->
            event.submit()
        }
    }

    private fun logToxicWarningShown() {
        val event = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.user_comm
        ).apply {
            set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog)
        }
        event.submit()
    }
//endregion ------------------------------------------------------------------------------------------

    fun logToxicWarningExit(isPostAnyway: Boolean) {
        val event = UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.user_comm
        ).apply {
            set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog)
            if (isPostAnyway) {
                set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
            }
        }
        event.submit()
    }

    fun resetThreadState() {
        if (threadState.value != CommentaryResult2.Empty) {
            // On a MutableStateFlow, tryEmit always succeeds, so this works outside a coroutine.
            threadState.tryEmit(CommentaryResult2.Empty)
        }
    }

    /**
     * Each collector gets its own collection of the comments state, starting with the current
     * thread, and intermediate values can be skipped when updates come faster than they are
     * collected.
     */
    fun commentsThread(): Flow<CommentaryThread> {
        return channelFlow {
            commentsState.collect { send(it) }
        }
    }

//endregion --------------------------------------------------------------------------------------
}
