/*
 * Waits a moment after a feed item is shown, then fetches and inserts one related article.
 * tryInsertSimilarArticle waits the remotely configured number of seconds and requests the feed
 * behind the item's more-stories section link. It parses the streamed JSON into FeedItems and
 * keeps the item lists of group responses. From those it picks the first candidate the current
 * user has not hidden or muted and whose source URL is not already among the section's shown or
 * queued items. That item's source domain is added to the ad unit's "source_domains" targeting,
 * then it goes to the insert callback, insertedItems and the section queue. Only one pending
 * insertion is held in similarDisposable; starting another or calling cancelPendingInsertion
 * disposes it.
 */
package flipboard.gui.section

import app.startup.NativeAdHelper
import app.experiments.RemoteConfigFlags
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLogger
import okhttp3.ResponseBody
import java.util.concurrent.TimeUnit
import json.JsonUtil
import json.readAll
import app.messaging.NoOpConsumer
import util.ioToMain
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate

class SimilarArticleHandler(
        private val section: Section,
        private val articleInsertHandler: (FeedItem) -> Unit
) {

    /**
     * Holds the running delayed pipeline; doFinally sets it back to null once the pipeline ends or
     * is disposed.
     */
    private var similarDisposable: Disposable? = null
    /**
     * Records the similar articles already inserted; tryInsertSimilarArticle checks the triggering
     * item against this set, so an inserted article never triggers another insertion.
     */
    private val insertedItems = hashSetOf<FeedItem>()
    private val log = FlipLogger.getLogger(SimilarArticleHandler::class.java.simpleName)

    /**
     * AMP items are compared by sourceAMPURL and others by sourceURL, against both shown and
     * queued items; two items whose compared URLs are both null also count as duplicates.
     */
    private fun isDuplicateSource(item: FeedItem): Boolean {
        return if (item.isAMP) {
            section.getItems().any { it.sourceAMPURL == item.sourceAMPURL } || section.getQueuedItems().any { it.sourceAMPURL == item.sourceAMPURL }
        } else {
            section.getItems().any { it.sourceURL == item.sourceURL } || section.getQueuedItems().any { it.sourceURL == item.sourceURL }
        }
    }

    private fun fetchRelatedStories(remoteId : String): Observable<List<FeedItem>> {
        // The related stories are the feed of the item's "more stories" section.
        return FlipboardManager.instance.flapClient.api.fetchFeedUpdate(remoteId)
                .ioToMain()
                .flatMap(RelatedStoriesParser)
                .filter(GroupItemFilter) //only get group item responses
                .map(ItemsExtractor)
    }

    private fun wasInserted(item: FeedItem) = insertedItems.contains(item)

    /**
     * After clearing, items that were inserted earlier can trigger their own insertion again.
     */
    fun clearInsertedItems() {
        insertedItems.clear()
    }

    /**
     * Attempts to cancel the pending similar article insertion.
     */
    fun cancelPendingInsertion(canBeCanceled: Boolean) {
        // When false, the pending pipeline keeps running.
        if (canBeCanceled) {
            log.debug("Canceling similar article insertion")
            similarDisposable?.dispose()
        }
    }

    fun tryInsertSimilarArticle(feedItem: FeedItem) {
        val sectionLink = feedItem.moreStoriesUserSectionLink
        val targetId = sectionLink?.remoteid
        if(targetId.isNullOrEmpty()) {
            log.debug("No provided section links to retrieve similar stories.")
        }else {
            // A negative value turns insertion off; for example, 5 waits five seconds before the
            // fetch starts, and 0 fetches at once.
            val insertThreshold = RemoteConfigFlags.getInsertSimilarArticleDelaySeconds()
            if (insertThreshold >= 0 && !wasInserted(feedItem)) { // delay is set and article has not been inserted before
                // Disposes any earlier pending pipeline, so only the latest item's related article
                // can be inserted.
                similarDisposable?.dispose()

                similarDisposable = Observable.just(targetId)
                        .delay(insertThreshold, TimeUnit.SECONDS)
                        .flatMap { fetchRelatedStories(it) }
                        .map {
                            // Takes the first candidate that passes both checks, or NO_ITEM when
                            // none does.
                            it.filter {
                                !FlipboardManager.instance.currentUser.isItemHiddenOrMuted(it, true) && !isDuplicateSource(it)
                            }.firstOrNull() ?: NO_ITEM
                        }
                        .filter(NonNullFilter)
                        .ioToMain()
                        .doOnNext {
                            // add similar source domain to DFP ad request targeting
                            val feedItemSourceDomain = it.sourceDomain
                            // Targeting is only changed when the section's ad hints lead to a DFP
                            // ad unit.
                            val dfpAdUnit = section.meta.adHints?.let { NativeAdHelper.findDfpAdUnit(it) }

                            if (feedItemSourceDomain != null && dfpAdUnit != null) {
                                // Add new source domains key to DFP ad request targeting with article value
                                dfpAdUnit.kvs?.let { kvs ->

                                    val sourceDomainsValue = kvs["source_domains"] as? List<String> ?: mutableListOf()

                                    (if (!sourceDomainsValue.contains(it.sourceDomain)) sourceDomainsValue.plus(it.sourceDomain) else sourceDomainsValue)
                                            .also {
                                                // Builds a new map instead of changing kvs in place.
                                                // For example, an existing ["a.com"] plus "b.com" is
                                                // stored as ["a.com", "b.com"], and a domain already
                                                // present leaves the list as it was.
                                                val copy = kvs.toMutableMap()

                                                copy["source_domains"] = it
                                                dfpAdUnit.kvs = copy
                                            }
                                }
                            }
                            log.debug("Attempting to insert similar feed item: ${it.title}")
                            // The callback runs first, then the item is recorded and queued;
                            // queueing makes isDuplicateSource reject the same URL on later
                            // attempts.
                            articleInsertHandler.invoke(it)
                            insertedItems.add(it)
                            section.getQueuedItems().add(it)
                        }
                        .doFinally { similarDisposable = null }
                        .subscribeWith(NoOpConsumer())
            }
        }
    }

    /**
     * Returns an empty list when a group has no items.
     */
    private object ItemsExtractor : Function<FeedItem, List<FeedItem>> {
        override fun apply(item: FeedItem): List<FeedItem> {
            return item.items ?: emptyList()
        }
    }

    private object GroupItemFilter : Predicate<FeedItem> {
        override fun test(response: FeedItem): Boolean {
            return response.isGroup() && !response.items.isNullOrEmpty()
        }
    }

    /**
     * Reads the whole streamed body and emits each parsed FeedItem on its own, so GroupItemFilter
     * judges every response separately.
     */
    private object RelatedStoriesParser : Function<ResponseBody, ObservableSource<FeedItem>> {
        override fun apply(responseBody: ResponseBody): ObservableSource<FeedItem> {
            val stream = responseBody.byteStream()
            val inputStream = JsonUtil.fromJsonStreaming(stream, FeedItem::class.java)
            return Observable.fromIterable(inputStream.readAll())
        }
    }

    /** Stands in for "no candidate" in the stream, where null can't go; NonNullFilter drops it. */
    private companion object {
        val NO_ITEM = FeedItem()
    }

    private object NonNullFilter : Predicate<FeedItem> {
        override fun test(feedItem: FeedItem): Boolean {
            // When this returns false the stream completes without reaching doOnNext, so no
            // callback, queueing or ad targeting happens.
            return feedItem != NO_ITEM
        }
    }
}
