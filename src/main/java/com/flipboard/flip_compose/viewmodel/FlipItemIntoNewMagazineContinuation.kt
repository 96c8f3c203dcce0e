/*
 * Flips a source link, with a mention-annotated comment, into the one magazine whose id matches
 * magazineId. The continuation reloads the magazine list, calls shareWithComment once, and records
 * either that magazine or a failure. It then hands both to FlipIntoNewMagazineResultHandler on the
 * main dispatcher. submittingState is cleared right after that launch.
 */
package com.flipboard.flip_compose.viewmodel

import app.feed.item.MentionTracker
import app.feed.item.SourceService
import app.net.CallResult
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.MentionLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import json.JsonProvider

/** Continuation for flipping metadata into a new magazine */
internal class FlipItemIntoNewMagazineContinuation(
    private val mentionTracker: MentionTracker,
    private val loadMagazines: suspend () -> List<Magazine>,
    private val viewModel: ZentaFenViewModel,
    private val comment: String,
    private val sourceLink: String,
    private val magazineId: String,
    private val onError: (Throwable?) -> Unit
) {
    suspend fun invokeSuspend(scope: CoroutineScope) {
        val text = mentionTracker.trimmedText
        // Each mention link is encoded as a JSON string for the links parameter.
        val mentions = mentionTracker.toMentionLinks().map {
            JsonProvider.json().encodeToString(MentionLink.serializer(), it)
        }

        var failure: Throwable? = null
        val magazines = mutableListOf<Magazine>()
        // loadMagazines runs on every call. A missing id becomes a NullPointerException stored as
        // the failure rather than thrown, so the handler still runs.
        val newMagazine = loadMagazines().firstOrNull { it.id == magazineId }
        if (newMagazine == null) {
            failure = NullPointerException("New magazine info was not found")
        } else {
            // target falls back to the magazine id when it is null. magazineUserId falls back to
            // the current user's id.
            when (val result = viewModel.getFlapService().shareWithComment(
                text = text,
                oid = sourceLink,
                target = newMagazine.target ?: newMagazine.id,
                url = sourceLink,
                service = SourceService.flipboard.name,
                userId = viewModel.getUserInfoProvider().userId,
                magazineUserId = newMagazine.userId ?: viewModel.getUserInfoProvider().userId,
                links = mentions
            )) {
                is CallResult.Success -> {
                    // A Success whose body is null or reports false counts as a failure, and the
                    // magazine list stays empty.
                    if (result.body?.isSuccess == true) {
                        magazines.add(newMagazine)
                    } else {
                        failure = RuntimeException("Flap returned false")
                    }
                }
                is CallResult.Failure -> {
                    // Any other CallResult subtype leaves failure null and the list empty.
                    failure = result.error
                }
                else -> {}
            }
        }

        scope.launch(Dispatchers.Main) {
            FlipIntoNewMagazineResultHandler(viewModel, magazines, text, mentions, onError, failure).handleResult()
        }
        // Set without waiting for the launched handler, so it can turn false before the listener
        // is notified.
        viewModel.submittingState.value = false
    }
}
