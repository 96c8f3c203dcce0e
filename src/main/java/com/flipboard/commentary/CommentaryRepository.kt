/*
 * Turns the network API's comment, like, flip, activity, block, delete and flag calls into results
 * the commentary screens can use, running most of them on the IO dispatcher. The fetch helpers
 * return the server body as is, or, on a transport failure, a built result with isSuccess false,
 * so callers only branch on isSuccess. The public loaders map raw items to Commentary, drop muted,
 * hidden or unfeatured entries, and pair the list or thread with a CommentaryResult2 status.
 * Failures on the comment paths go through logCommentsFailure, which packs context into JSON for
 * the exception reporter. The class keeps no state between calls beyond its constructor values.
 */
package com.flipboard.commentary

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.MentionLink
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.CommentaryResultItem
import com.flipboard.networking.flap.data.FlapResult
import app.commentary.CommentFailureReason
import comments.CommentaryTarget
import app.commentary.CommentaryThread
import app.commentary.MentionsCache
import app.commentary.countLoadedChildren
import app.commentary.getEmptyThread
import app.commentary.flattenThread
import app.feed.item.SourceService
import app.feed.item.findFirstFeatured
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.putJsonObject
import mappers.toCommentary
import app.net.CallResult
import network.FlapApi
import app.reporting.ExceptionReporter
import dk.StringUtils
import com.flipboard.commentary.CommentaryResult2

/**
 * The muted-author function is called on every thread build, so mute changes apply from the next
 * load. The usage-event factory may return null, and then addComment sends no metric. crashLogger
 * receives every failure logged here.
 */
class CommentaryRepository(
    private val flapService: FlapApi,
    private val getMutedAuthorsFunction: () -> List<String>,
    private val getCommonItemUsageEvent: (
        UsageEvent.EventCategory,
        UsageEvent.EventAction,
        String,
        String,
    ) -> UsageEvent?,
    private val crashLogger: ExceptionReporter
) {
    /**
     * Fetches the full commentary for one social id with optimize off. A transport failure is
     * logged and becomes a result whose message holds the error text. A server reply with
     * isSuccess false is logged but still returned unchanged, so refreshCommentaryThread decides
     * on isSuccess alone.
     */
    private suspend fun fetchCommentary(socialId: String): CommentaryResult =
        withContext(Dispatchers.IO) {
            flapService.getCommentary(
                socialIds = listOf(socialId), optimize = false
            ).let {
                when (it) {
                    is CallResult.Failure -> {
                        logCommentsFailure(
                            "CommentsFailure:fetchCommentaryError",
                            it.error,
                            result = it.toResult(),
                            extras = mapOf("socialId" to socialId)
                        )
                        CommentaryResult().apply {
                            this.isSuccess = false
                            this.message = it.error?.message
                        }
                    }

                    is CallResult.Success -> {
                        // Success is assumed to carry a body; a null body throws here rather than
                        // being treated as a failure.
                        if (!it.body!!.isSuccess) {
                            logCommentsFailure(
                                "CommentsFailure:fetchCommentarySuccess",
                                result = it.body,
                                extras = mapOf("socialId" to socialId)
                            )
                        }
                        it.body
                    }
                }
            }
        }

    /**
     * Fetches one page of at most 25 comments for the social id. pageKey is sent unchanged, and
     * the key for the next page is read back from commentsPageKey in buildCommentThread. Failure
     * handling matches fetchCommentary, with the page key added to the logged extras.
     */
    private suspend fun fetchComments(socialId: String, pageKey: String?): CommentaryResult =
        withContext(Dispatchers.IO) {
            flapService.getComments(
                socialIds = listOf(socialId),
                commentLimit = 25,
                commentsPageKey = pageKey
            ).let {
                when (it) {
                    is CallResult.Failure -> {
                        // Extras are a String map, so a null page key is logged as an empty
                        // string.
                        logCommentsFailure(
                            "CommentsFailure:fetchCommentsError",
                            it.error,
                            result = it.toResult(),
                            extras = mapOf("socialId" to socialId, "pageKey" to pageKey.orEmpty())
                        )
                        CommentaryResult(
                            emptyList()
                        ).apply {
                            this.isSuccess = false
                            this.message = it.error?.message
                        }
                    }

                    is CallResult.Success -> {
                        if (!it.body!!.isSuccess) {
                            logCommentsFailure(
                                "CommentsFailure:fetchCommentsSuccess",
                                result = it.body,
                                extras = mapOf("socialId" to socialId, "pageKey" to pageKey.orEmpty())
                            )
                        }
                        it.body
                    }
                }
            }
        }

    /**
     * Loads the share records for the target and returns the first item with an Empty status.
     * Anything other than a Success whose converted result reports isSuccess true becomes an
     * Error. When toResult gives null, a new FlapResult with isSuccess false is built, so Error
     * always wraps a result. Unlike the comment fetches, nothing is logged here.
     */
    private suspend fun fetchFlips(
        target: CommentaryTarget
    ): Pair<CommentaryResultItem?, CommentaryResult2> {
        val result = flapService.getShares(listOf(target.socialId))

        return if (result is CallResult.Success && result.toResult()?.isSuccess == true) {
            result.body!!.items?.firstOrNull() to CommentaryResult2.Empty
        } else {
            null to CommentaryResult2.Error(result.toResult() ?: FlapResult().apply {
                this.isSuccess = false
            })
        }
    }

    /**
     * Same rules as fetchFlips, using the likes endpoint.
     */
    private suspend fun fetchLikes(
        target: CommentaryTarget
    ): Pair<CommentaryResultItem?, CommentaryResult2> {
        val result = flapService.getLikes(listOf(target.socialId))

        return if (result is CallResult.Success && result.toResult()?.isSuccess == true) {
            result.body!!.items?.firstOrNull() to CommentaryResult2.Empty
        } else {
            null to CommentaryResult2.Error(result.toResult() ?: FlapResult().apply { this.isSuccess = false })
        }
    }

    /**
     * A null item gives getEmptyThread(). Comments by muted authors, and comments with isHidden true,
     * are removed before flattening. An isHidden of null counts as visible.
     */
    private fun buildCommentThread(commentaryResultItem: CommentaryResultItem?): CommentaryThread {
        val threadItem = commentaryResultItem ?: return getEmptyThread()
        // Read once per build, so every comment in this thread is checked against the same list.
        val mutedAuthors = getMutedAuthorsFunction()
        val filteredCommentaryItems = threadItem.commentary?.filterNotNull()?.map { it.toCommentary() }?.filter {
            it.authorId !in mutedAuthors && it.isHidden != true
        } ?: emptyList()

        // The thread keeps the source item's page key, so callers can pass it to
        // loadCommentaryThread for the next page.
        return filteredCommentaryItems.flattenThread()
            .let { commentaryItems ->
                CommentaryThread(
                    pageKey = threadItem.commentsPageKey,
                    thread = commentaryItems,
                    loadedChildCommentsCounts = commentaryItems.countLoadedChildren()
                )
            }
    }

    /**
     * Fetches a single comment by id; addComment uses it to read back a posted comment. A failure
     * gives an unsuccessful result and is not logged.
     */
    private suspend fun loadCommentById(socialId: String): CommentaryResult =
        withContext(Dispatchers.IO) {
            flapService.getComment(socialId = socialId).let {
                when (it) {
                    is CallResult.Failure -> CommentaryResult().apply {
                        this.isSuccess = false
                        this.message = it.error?.message
                    }

                    is CallResult.Success -> it.body!!
                }
            }
        }

    /**
     * Reports a comment failure as an IllegalStateException whose cause is the original error. The
     * JSON payload holds commentsFailure with extras, an optional flapError (message,
     * errorMessage, code) and an optional commentItem keyed by the target's social id. Each
     * section after extras appears only when its argument is non-null.
     */
    private fun logCommentsFailure(
        message: String,
        error: Throwable? = null,
        target: CommentaryTarget? = null,
        result: FlapResult? = null,
        extras: Map<String, String> = emptyMap()
    ) {
        try {
            buildJsonObject {
                putJsonObject("commentsFailure") {
                    putJsonObject("extras") {
                        extras.forEach { put(it.key, JsonPrimitive(it.value)) }
                    }
                    result?.let {
                        putJsonObject("flapError") {
                            put("message", JsonPrimitive(it.message))
                            put("errorMessage", JsonPrimitive(it.errorMessage))
                            // The code is stored as a string via toString.
                            put("code", JsonPrimitive(it.code.toString()))
                        }
                    }
                    target?.let {
                        putJsonObject("commentItem") {
                            // The whole target is encoded with appJson under its own social id as
                            // the key.
                            put(it.socialId, appJson.encodeToJsonElement(it))
                        }
                    }
                }
            }.let { json ->

                val label =
                    if (error != null && error.isNetworkException) "$message:NetworkException" else message
                // The label gets a :NetworkException suffix for network errors. For example,
                // CommentsFailure:fetchCommentsError with a network exception is reported as
                // CommentsFailure:fetchCommentsError:NetworkException.
                crashLogger.reportException(
                    IllegalStateException(label, error), json.toString()
                )
            }
        } catch (e: Exception) {
            // Any exception while building or reporting is caught, so logging never breaks the
            // calling flow. It is reported only when StringUtils.debug is set.
            if (StringUtils.debug) {
                crashLogger.reportException(e, "unexpected parsing error in logging comments failure")
            }
        }
    }

    /**
     * Posts a comment, or a reply when parentId is non-null, and returns the newly loaded comment
     * with a state. Mention links are serialized to JSON strings one by one. A transport failure
     * or a server rejection returns Failure with no comment. On success the state is Loading, the
     * usage event is submitted, and cached mentions for the target are cleared.
     */
    suspend fun addComment(
        text: String,
        mentionLinks: List<MentionLink>,
        parentId: String?,
        target: CommentaryTarget,
        isForceUpload: Boolean
    ): Pair<Commentary?, CommentaryState> {
        val mentionStrings = mentionLinks.map { appJson.encodeToString(MentionLink.serializer(), it) }
        // Set inside the withContext block and read after it, so it is a var captured by the
        // lambda.
        var newComment: Commentary? = null
        val replyState = withContext(Dispatchers.IO) {
            flapService.postReply(
                socialId = target.socialId,
                text = text,
                mentionLinks = mentionStrings,
                parentId = parentId,
                wasForceUpload = isForceUpload
            ).let {
                when (it) {
                    is CallResult.Failure -> {
                        logCommentsFailure(
                            "CommentsFailure:addCommentError",
                            it.error,
                            target,
                            it.toResult(),
                            mapOf(
                                "isRootComment" to (parentId == null).toString(),
                                "wasForceUpload" to isForceUpload.toString(),
                                "hadMentionLinkCount" to mentionLinks.size.toString()
                            )
                        )
                        // Returning early from withContext skips the usage event and the
                        // mention-cache removal below.
                        return@withContext CommentaryState.Failure(
                            failureReason = CommentFailureReason.OTHER
                        )
                    }

                    is CallResult.Success -> {
                        // Read before the isSuccess check, but used only once the post has
                        // succeeded.
                        val success = it.body!!.commentId
                        if (it.body.isSuccess.not()) {
                            logCommentsFailure(
                                "CommentsFailure:addCommentSuccess",
                                target = target,
                                result = it.body,
                                extras = mapOf(
                                    "isRootComment" to (parentId == null).toString(),
                                    "wasForceUpload" to isForceUpload.toString(),
                                    "hadMentionLinkCount" to mentionLinks.size.toString()
                                )
                            )
                            // Server codes 1108 and 1109 flag a toxic comment and an unverified account
                            return@withContext CommentaryState.Failure(
                                failureReason = when (it.body.errorCode) {
                                    1108 -> CommentFailureReason.TOXIC_COMMENT_WARNING
                                    1109 -> CommentFailureReason.UNVERIFIED_USER
                                    else -> CommentFailureReason.OTHER
                                }
                            )
                        }
                        // With a comment id, the new comment is read back from the server and
                        // parentId on the loaded copy is set from the argument. Without an id, or
                        // when the lookup yields no commentary, the state is still Loading with a
                        // null comment.
                        newComment = if (success != null) {
                            loadCommentById(success).items?.firstOrNull()?.commentary?.firstOrNull()
                                ?.toCommentary()?.apply {
                                    this.parentId = parentId
                                }
                        } else {
                            null
                        }
                    }
                }

                // Runs only after a successful post. tap_count carries the number of mention
                // links, for example 2 for a comment with two mentions.
                getCommonItemUsageEvent(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.comment,
                    target.itemId,
                    target.cacheKey
                )?.also { metricEvent ->
                    metricEvent[UsageEvent.CommonEventData.method] = target.method
                    metricEvent[UsageEvent.CommonEventData.tap_count] = mentionLinks.size
                    metricEvent.submit(true)
                }
                // Cleared only on success, so a failed post leaves the cached mentions for the
                // target in place.
                MentionsCache.removeMentions(target.cacheKey)

                // A successful post reports Loading; the caller gets the comment in the first slot
                // of the pair.
                CommentaryState.Loading
            }
        }
        return Pair(newComment, replyState)
    }

    /**
     * Blocks the user behind the social id, passing the flipboard service name. A transport
     * failure becomes a FlapResult with isSuccess false and the error text in errorMessage. A
     * server body is returned unchanged, whatever its isSuccess. Nothing is logged.
     */
    suspend fun block(socialId: String): FlapResult = withContext(Dispatchers.IO) {
        flapService.blockUser(
            listOf(socialId),
            SourceService.flipboard.name
        ).let {
            when (it) {
                is CallResult.Failure -> FlapResult().apply {
                    this.isSuccess = false
                    this.errorMessage = it.error?.message
                }

                is CallResult.Success -> it.body!!
            }
        }
    }

    /**
     * Removes the comment with commentary.id from the item at socialId; results follow the same
     * rules as block.
     */
    suspend fun deleteComment(
        commentary: Commentary,
        socialId: String
    ): FlapResult = withContext(Dispatchers.IO) {
        flapService.removeReply(
            socialId, commentary.id
        ).let {
            when (it) {
                is CallResult.Failure -> FlapResult().apply {
                    this.isSuccess = false
                    this.errorMessage = it.error?.message
                }

                is CallResult.Success -> it.body!!
            }
        }
    }

    /**
     * Reports a comment. The item id is the target's commentId when present, otherwise its itemId.
     * A missing post social id or author id is sent as an empty string. Results follow the same
     * rules as block.
     */
    suspend fun flagComment(
        target: CommentaryTarget,
        commentary: Commentary
    ): FlapResult = withContext(Dispatchers.IO) {
        flapService.flagItem(
            socialId = target.socialId,
            itemId = target.commentId ?: target.itemId,
            post = commentary.socialId.orEmpty(),
            type = "reportComment",
            comment = commentary.id,
            author = commentary.authorId.orEmpty()
        ).let {
            when (it) {
                is CallResult.Failure -> FlapResult().apply {
                    this.isSuccess = false
                    this.errorMessage = it.error?.message
                }

                is CallResult.Success -> it.body!!
            }
        }
    }

    /**
     * Returns flips from the first share item, keeping only entries with a featured section link;
     * entries whose sectionLinks are null or have none featured are dropped. When the fetch fails,
     * the list is empty and the status is the Error.
     */
    suspend fun getFlips(
        target: CommentaryTarget
    ): Pair<List<Commentary>, CommentaryResult2> {
        val (result, status) = fetchFlips(target)

        val items = result?.commentary
            ?.filterNotNull()
            ?.map { it.toCommentary() }
            ?.filter { item ->
                item.sectionLinks?.findFirstFeatured() != null
            }
            ?: emptyList()

        return Pair(items, status)
    }

    /**
     * Same as getFlips without the featured filter, so every non-null like entry is returned.
     */
    suspend fun getLikes(target: CommentaryTarget): Pair<List<Commentary>, CommentaryResult2> {
        val (result, status) = fetchLikes(target)

        val items = result?.commentary?.filterNotNull()?.map { it.toCommentary() } ?: emptyList()

        return Pair(items, status)
    }

    /**
     * Loads one comment page. On success only the first returned item is built into a thread,
     * giving an empty thread when there is none. Otherwise the thread is null and the failing
     * result is wrapped in Error.
     */
    suspend fun loadCommentaryThread(
        socialId: String, pageKey: String?
    ): Pair<CommentaryThread?, CommentaryResult2> {
        val result = fetchComments(socialId, pageKey)

        return if (result.isSuccess) {
            Pair(
                buildCommentThread(result.items?.firstOrNull()), CommentaryResult2.Empty
            )
        } else {
            null to CommentaryResult2.Error(result)
        }
    }

    companion object {}

    /**
     * Fetches activity for one social id, with logging as in fetchCommentary. On a transport
     * failure the error text goes into errorMessage rather than message.
     */
    suspend fun refreshCommentActivity(socialId: String): CommentaryResult =
        withContext(Dispatchers.IO) {
            flapService.getActivity(
                listOf(socialId)
            ).let {
                when (it) {
                    is CallResult.Failure -> {
                        logCommentsFailure(
                            "CommentsFailure:refreshCommentActivityError",
                            it.error,
                            result = it.toResult(),
                            extras = mapOf("socialId" to socialId)
                        )
                        CommentaryResult().apply {
                            this.isSuccess = false
                            this.errorMessage = it.error?.message
                        }
                    }

                    is CallResult.Success -> {
                        if (!it.body!!.isSuccess) {
                            logCommentsFailure(
                                "CommentsFailure:refreshCommentActivitySuccess",
                                result = it.body,
                                extras = mapOf("socialId" to socialId)
                            )
                        }
                        it.body
                    }
                }
            }
        }

    /**
     * Same outcome rules as loadCommentaryThread, but reads from the full commentary endpoint
     * without a page key.
     */
    suspend fun refreshCommentaryThread(
        socialId: String
    ): Pair<CommentaryThread?, CommentaryResult2> {
        val result = fetchCommentary(socialId)

        return if (result.isSuccess) {
            Pair(
                buildCommentThread(result.items?.firstOrNull()), CommentaryResult2.Empty
            )
        } else {
            null to CommentaryResult2.Error(result)
        }
    }
}
