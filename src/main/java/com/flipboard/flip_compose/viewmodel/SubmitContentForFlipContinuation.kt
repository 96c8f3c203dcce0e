/*
 * Submits a mention-annotated comment on a source link, either to selected magazines or to another
 * service, then reports the outcome through SubmitFlipResultHandler on the main dispatcher. The
 * view model's urlText picks the path. If it equals the flipboard service name, shareWithComment
 * is called once per id from getMagazineIds. Any other non-null value gets a single call that
 * targets that service. Null makes no call at all, and the handler runs with an empty list and no
 * failure. submittingState is cleared right after the handler is launched.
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

/** Continuation for flipping metadata into existing magazines or another service */
internal class SubmitContentForFlipContinuation(
    private val mentionTracker: MentionTracker,
    private val viewModel: ZentaFenViewModel,
    private val comment: String,
    private val sourceLink: String,
    private val selectedMagazine: Magazine?,
    private val magazines: List<Magazine>,
    private val fallbackMagazines: List<Magazine>,
    private val onError: (Throwable?) -> Unit
) {
    suspend fun invokeSuspend(scope: CoroutineScope) {
        val mentionTags = mentionTracker.toMentionLinks()
        val text = mentionTracker.trimmedText
        // The links parameter gets JSON-encoded strings, while the handler receives the raw
        // mentionTags so it can count them.
        val mentions = mentionTags.map { JsonProvider.json().encodeToString(MentionLink.serializer(), it) }
        // This local list shadows the magazines property; the lookups below reach the property
        // through this.magazines.
        val magazines = mutableListOf<Magazine>()
        // Only one failure is kept, so a later failure overwrites an earlier one and a later
        // success does not clear it. For example, with ids A and B, if A fails and B succeeds, the
        // result is magazines [B] with A's error as the failure.
        var failure: Throwable? = null
        val url = viewModel.urlText
        if (url == SourceService.flipboard.name) {
            // Each id is resolved first against selectedMagazine (when its id matches), then the
            // magazines property, then fallbackMagazines. An id found in none of them is skipped
            // without recording a failure.
            viewModel.getMagazineIds().forEach { magazineId ->
                val magazine = selectedMagazine?.takeIf { it.id == magazineId }
                    ?: this.magazines.find { it.id == magazineId }
                    ?: fallbackMagazines.find { it.id == magazineId }

                if (magazine != null) {
                    // target falls back to the magazine id, and magazineUserId falls back to the
                    // current user's id.
                    when (val result = viewModel.getFlapService().shareWithComment(
                        text = text,
                        oid = sourceLink,
                        target = magazine.target ?: magazine.id,
                        url = sourceLink,
                        service = url,
                        userId = viewModel.getUserInfoProvider().userId,
                        magazineUserId = magazine.userId ?: viewModel.getUserInfoProvider().userId,
                        links = mentions
                    )) {
                        is CallResult.Success -> {
                            if (result.body?.isSuccess == true) {
                                magazines.add(magazine)
                            } else {
                                failure = RuntimeException("Flap returned false")
                            }
                        }

                        is CallResult.Failure -> {
                            failure = result.error
                        }

                        else -> {}
                    }
                }
            }
        } else if (url != null) {
            // For a non-flipboard service, urlText serves as both target and service, and the
            // current user is the magazine user.
            when (val result = viewModel.getFlapService().shareWithComment(
                text = text,
                oid = sourceLink,
                target = url,
                url = sourceLink,
                service = url,
                userId = viewModel.getUserInfoProvider().userId,
                magazineUserId = viewModel.getUserInfoProvider().userId,
                links = mentions
            )) {
                is CallResult.Success -> {
                    // A null or false body sets a failure. No magazine is ever added on this path,
                    // so the list stays empty.
                    if (result.body?.isSuccess != true) {
                        failure = RuntimeException("Flap returned false")
                    }
                }

                is CallResult.Failure -> {
                    failure = result.error
                }

                else -> {}
            }
        }

        // url is passed along so the handler notifies the listener only on the flipboard path.
        scope.launch(Dispatchers.Main) {
            SubmitFlipResultHandler(url, viewModel, magazines, text, mentionTags, onError, failure).handleResult()
        }
        // Cleared before the launched handler necessarily runs.
        viewModel.submittingState.value = false
    }
}
