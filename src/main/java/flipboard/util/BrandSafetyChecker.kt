/*
 * Decides whether a feed item may appear next to a given ad by matching the ad's brand-safety
 * keyword pattern against the item's texts and its disallowed domains against the item's source.
 * isBrandSafe is the entry point: it answers from a cache keyed by item id and ad, and otherwise
 * runs the full check and stores the verdict. The other public methods apply isBrandSafe in bulk,
 * either over a list on IO threads as a Completable or between a Group's ad and its items, and
 * they treat a missing group, ad or key set as safe.
 */
package flipboard.util

import android.os.SystemClock
import android.util.Log
import app.startup.EmptyState
import app.startup.KeywordItem
import app.startup.PrivateCtorBase
import util.subscribeOnIo
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import java.util.HashMap
import java.util.regex.Pattern
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

object BrandSafetyChecker {

    private val logger = FlipLogger.getLogger("brand safety")

    /**
     * Maps an item id to its verdict per ad; storeResult and getCachedResult are synchronized on
     * this object, so both go through the same lock.
     */
    private val keywordCache = HashMap<String, Map<Ad, Boolean>>()

    @Synchronized
    private fun storeResult(key: String, ad: Ad, value: Boolean) {
        // A repeated ad for the same id replaces its earlier verdict in the new map.
        val map = (keywordCache[key] ?: emptyMap()) + mapOf(Pair(ad, value))
        keywordCache[key] = map
    }

    @Synchronized
    private fun getCachedResult(key: String, ad: Ad): Boolean? = keywordCache[key]?.get(ad)

    /**
     * Keywords are checked before domains, and the first hit of either returns false at once; each
     * exit logs the elapsed time when logging is enabled.
     */
    private fun checkBrandSafety(item: FeedItem, keys: BrandSafetyKeys): Boolean {
        val start = SystemClock.elapsedRealtime()

        // Takes the first entry of a comma-separated language list, so "fr,en" uses the "fr"
        // pattern; a null language falls back to "en".
        val itemLanguage = item.language?.split(",")?.firstOrNull() ?: "en"
        val keyRegex = keys.getRegexForLanguage(itemLanguage)

        collectCandidateTexts(item).forEach { text ->
            val result = keyRegex?.let { matchKeyword(text, it) } ?: EmptyState()
            if (result is KeywordItem) {
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                        "Brand unsafe keyword: " +
                            " \"${result.keyword}\" in " +
                            "item, type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                    )
                }
                if (logger.isEnabled) {
                    Log.d(
                        if (logger === FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                        "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, " +
                            "type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                    )
                }

                return false
            }
        }


        keys.domains.forEach { disallowedDomain ->
            val candidates = listOfNotNull(
                item.sourceDomain,
                item.sourceURL
            )
            candidates.forEach { candidate ->
                if (candidate.contains(disallowedDomain, ignoreCase = true)) {
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger === FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                            "Brand unsafe domain: $disallowedDomain in item ${item.title}"
                        )
                    }
                    if (logger.isEnabled) {
                        Log.d(
                            if (logger === FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                            "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, " +
                                "type \"${item.type}\" title or id \"${item.title ?: item.id}\""
                        )
                    }
                    return false
                }
            }
        }

        if (logger.isEnabled) {
            Log.d(
                if (logger === FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, " +
                    "type \"${item.type}\" title or id \"${item.title ?: item.id}\""
            )
        }

        return true
    }

    /**
     * Related-topic titles and "profile" section-link titles are kept whole, while each of the
     * item's own text fields is cut to its first 300 characters, which bounds the regex work on
     * long bodies.
     */
    private fun collectCandidateTexts(item: FeedItem): List<String> {
        return item.relatedTopics.mapNotNull { it.title } +
            item.sectionLinks.orEmpty()
                .filter { it.feedType == "profile" }
                .mapNotNull { it.title } +
            listOfNotNull(
                item.title,
                item.plainText,
                item.strippedExcerptText,
                item.sourceURL,
                item.authorDisplayName,
                item.captionText
            ).map { it.take(300) }
    }

    private fun matchKeyword(text: String, pattern: Pattern): PrivateCtorBase {
        val matcher = pattern.matcher(text)
        return if (matcher.find()) KeywordItem(matcher.group()) else EmptyState()
    }

    // Results are cached per item id and ad; items without an id are treated as unsafe.
    fun isBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        val id = item.id ?: return false
        getCachedResult(id, ad)?.let { return it }

        // Locking on the item and checking the cache again makes threads that check the same item
        // wait for one computation instead of each running the regexes; the lookup above skips the
        // lock once a verdict exists.
        return synchronized(item) {
            getCachedResult(id, ad) ?: checkBrandSafety(item, keys).also { storeResult(id, ad, it) }
        }
    }

    /**
     * Each item is checked on an IO thread, and the merge completes once all are safe. The first
     * unsafe item makes require throw IllegalArgumentException, which errors the merged
     * Completable; an empty list completes at once.
     */
    fun checkItemsCompletable(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable =
        items
            .map { item ->
                Observable.just(item)
                    .subscribeOnIo()
                    .doOnNext { require(isBrandSafe(it, ad, keys)) { "Blacklisted string has been found" } }
                    .ignoreElements()
            }.let { Completable.merge(it) }

    fun isSafeForAdInGroup(item: FeedItem, group: Group?): Boolean {
        if (group == null) {
            return true
        }
        // The ad comes from the first group item that carries one, and the given item is judged
        // against that ad's keys.
        val ad = group.items.firstOrNull { it.flintAd != null } ?: return true
        val flintAd = ad.flintAd ?: return true
        val brandSafetyKeys = ad.adHolder?.brandSafetyKeys ?: return true
        return isBrandSafe(item, flintAd, brandSafetyKeys)
    }

    /**
     * Here the given item is the ad, and each group item is checked against its keys; all() stops
     * at the first unsafe item and is true for an empty group.
     */
    fun isSafeForGroupItems(item: FeedItem, group: Group?): Boolean {
        if (group == null) {
            return true
        }
        val flintAd = item.flintAd ?: return true
        val brandSafetyKeys = item.adHolder?.brandSafetyKeys ?: return true

        return group.items
            .all { isBrandSafe(it, flintAd, brandSafetyKeys) }
    }
}
