@file:JvmName("BoardActionsKt")
@file:JvmMultifileClass

package flipboard.gui.board

import app.messaging.NoOpConsumer
import flipboard.io.FavoritesManager
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionSession
import flipboard.service.UserSession
import io.reactivex.rxjava3.core.Observable
import util.observeOnMain
import util.subscribeOnIo

// Part of BoardActions (same class BoardActionsKt), kept apart so UserSession can reach it while
// the rest of BoardActions waits for FastSectionSwitcher and FeedItemOverflowMenu.

/**
 * Deletes every board whose root topic matches the topic. Boards without a root topic or remote id
 * never match. Matching favorites are removed first, then the board list is passed on unchanged.
 */
fun deleteBoardsForTopic(topicSection: Section, navFrom: String) {
    FlipboardManager.instance.flapClient.client.boards.subscribeOnIo()
        .flatMap { boardsResponse ->
            val relatedBoardsToDelete = boardsResponse.results.filter {
                it.rootTopic?.remoteid?.let { remoteId ->
                    Section.matchesRemoteId(remoteId, topicSection.remoteId)
                } ?: false
            }
            // Also remove from favorites if it's in there
            val sectionsToUnfollow = FavoritesManager.getSectionsForTopic(topicSection.remoteId)
            if (sectionsToUnfollow.isNotEmpty()) {
                FavoritesManager.removeFavorites(sectionsToUnfollow, navFrom).subscribeOnIo().map {
                        relatedBoardsToDelete
                    }
            } else {
                Observable.just(relatedBoardsToDelete)
            }
        }
        .flatMap { relatedBoardsToDelete ->
            if (relatedBoardsToDelete.isNotEmpty()) {
                // Boards without a boardId are left out of the request. The success loop below
                // sends a SectionSession only for boards that were in the request.
                FlipboardManager.instance.flapClient.client.deleteBoards(relatedBoardsToDelete.mapNotNull { it.boardId })
                    .subscribeOnIo().observeOnMain()
                    .doOnNext { flipboardBaseResponse: FlipboardBaseResponse ->
                        if (flipboardBaseResponse.success) {
                            for (relatedBoardToDelete in relatedBoardsToDelete.filter { it.boardId != null }) {
                                UserSession.updates.send(SectionSession(
                                    FlipboardManager.instance.currentUser,
                                    FlipboardManager.instance.currentUser.getOrCreateSection(relatedBoardToDelete.remoteid)))
                            }
                        }
                    }
            } else {
                // When no boards match, no delete request is made and the stream completes without
                // emitting.
                Observable.empty<FlipboardBaseResponse>()
            }
        }
        .subscribe(NoOpConsumer())
}
