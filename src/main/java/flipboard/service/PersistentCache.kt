/*
 * Fetches social activity for feed items by id, keeping an in-memory LRU cache of each fetched
 * item's JSON as a fallback. fetchActivity filters and dedupes ids through requestedIds. On Wi-Fi
 * it fetches from the network and caches each result item; without a connection or Wi-Fi it builds
 * a result from the cache at once. fetchActivityFor applies a result to the matching FeedItem
 * objects with an expiry time. The companion's prefetchAround and buildActivityMap choose which
 * items near a display position to request.
 */
package flipboard.service

import android.util.ArrayMap
import android.util.Log
import flipboard.gui.section.Group
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.util.FlipLogger
import json.JsonUtil
import json.TypeToken
import app.messaging.NoOpConsumer
import util.RxUtils
import time.DurationUtil
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class PersistentCache {

    /**
     * Subclassed so the generic type argument reaches JsonUtil.fromJson when dispatchCached parses
     * cached JSON.
     */
    class ItemTypeToken : TypeToken<CommentaryResult.Item<FeedItem>>()

    /**
     * Used as a set of ids being fetched or just fetched (key and value are the same id);
     * putIfAbsent makes check-and-claim atomic across threads.
     */
    private val requestedIds = ConcurrentHashMap<String, String>()

    /**
     * Ids stay claimed for 1000 ms after a request completes, so calls in that time skip them
     * instead of fetching again.
     */
    private fun scheduleRemoval(needed: List<String>) {
        FlipboardManager.instance.scheduleDelayed(1000) { requestedIds.keys -= needed }
    }

    /**
     * Builds the result synchronously; an empty list returns without calling callback. Cached
     * items get ttl 60, missing ids a placeholder item with ttl 10, and JSON that fails to parse
     * is dropped. Example: ids a, b, c with only b cached gives a(ttl 10), b(ttl 60), c(ttl 10)
     * and logs 1 of 3.
     */
    private fun dispatchCached(list: List<String>, callback: (CommentaryResult<FeedItem>) -> Unit) {
        if (list.isEmpty()) return
        val newList = mutableListOf<CommentaryResult.Item<FeedItem>>()
        var cached = 0
        // preserve the order specified in list
        for (id in list) {
            val json = cache[id]
            val item = if (json != null) {
                val item = JsonUtil.fromJson<CommentaryResult.Item<FeedItem>>(json, ItemTypeToken())
                if (item != null) {
                    item.ttl = 60
                    ++cached
                }
                item
            } else {
                CommentaryResult.Item(id, ttl = 10)
            }
            item?.let {
                newList.add(it)
            }
        }
        if (cached > 0) {
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "found $cached cached entries of ${list.size}")
            }
        }
        callback(CommentaryResult(newList))
    }

    /**
     * Wrapped in synchronizedMap because LruMap is access-ordered, so even a get reorders entries
     * and needs the lock.
     */
    private val cache: MutableMap<String, String> = Collections.synchronizedMap(LruMap())

    /**
     * Items without an id are skipped; the full JSON is stored so dispatchCached can rebuild the
     * item.
     */
    private fun cacheItems(result: CommentaryResult<FeedItem>) {
        for (item in result.items) {
            cache[item.id ?: continue] = JsonUtil.toJson(item)
        }
    }

    /**
     * onFetchSuccess runs synchronously when nothing is needed or there is no connection or Wi-Fi,
     * otherwise from the network observable, and not at all on a network error.
     */
    fun fetchActivity(ids: Collection<String>, onFetchSuccess: (CommentaryResult<FeedItem>) -> Unit) {
        val needed = mutableListOf<String>()
        for (id in ids) {
            // Ids containing synthetic are never requested, and ids already claimed are left to
            // that request. Example: x, y, synthetic-1 with y in flight gives needed = [x].
            if (!id.contains("synthetic")) {
                if (requestedIds.putIfAbsent(id, id) == null) {
                    needed.add(id)
                }
            }
        }

        if (log.isEnabled) {
            Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "${needed.size} of ${ids.size} ids need fetching")
        }

        if (needed.isEmpty()) {
            onFetchSuccess(CommentaryResult<FeedItem>())
            return
        }

        // No request will complete here, so claims are released at once instead of through
        // scheduleRemoval.
        if (!FlipboardManager.instance.networkManager.isConnected) {
            requestedIds.keys -= needed
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "not fetching activity for ${needed.size} items, no connection")
            }
            dispatchCached(needed, onFetchSuccess)
            return
        }
        if (!FlipboardManager.instance.networkManager.isWifi) {
            requestedIds.keys -= needed
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "not fetching activity for ${needed.size} items, no wifi")
            }
            dispatchCached(needed, onFetchSuccess)
            return
        }

        if (log.isEnabled) {
            Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "fetching activity for ${needed.size} items")
        }

        // doOnNext sits before onErrorReturn, so only real results are cached and delivered; the
        // empty fallback still completes, so claims are released after success and failure alike.
        FlipboardManager.instance.flapClient.activityClient.getActivity(needed).also {
            RxUtils.applySchedulers(it).doOnNext {
                cacheItems(it)
                onFetchSuccess(it)
            }.onErrorReturn {
                CommentaryResult<FeedItem>()
            }.doOnComplete {
                scheduleRemoval(needed)
            }.subscribe(NoOpConsumer())
        }
    }

    /**
     * Each target's activity expires at now plus the item's ttl converted by DurationUtil; result
     * ids with no target are only logged.
     */
    fun fetchActivityFor(itemMap: Map<String, FeedItem>) {
        fetchActivity(itemMap.keys) {
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "result ${it.items}")
            }
            val now = System.currentTimeMillis()
            for (item in it.items) {
                val target = itemMap[item.id]
                if (target != null) {
                    target.setActivity(item, DurationUtil.toMillis(item.ttl) + now)
                } else {
                    if (log.isEnabled) {
                        Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "null item for ${item.id}")
                    }
                }
            }
        }
    }

    /**
     * With access order (third argument true) a get refreshes an entry, and the least recently
     * used entry is dropped once a put takes the size past 1000.
     */
    class LruMap : LinkedHashMap<String, String>(100, 1.0f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
            return size > 1000
        }
    }

    companion object {
        private val log = FlipLogger.createLogger("activity")

        /**
         * Takes groups within two of displayIndex; only if any need activity does it widen to five
         * on each side, minus the inner range, and fetch both in one call. Example: displayIndex 1
         * with 10 groups gives inner 0..3 and outer 4, 5, 6. With no groups the inner range is
         * empty and nothing is fetched.
         */
        fun prefetchAround(displayIndex: Int, groups: List<Group>) {
            val lo = (displayIndex - 2).coerceAtLeast(0)
            val hi = (displayIndex + 2).coerceAtMost(groups.size - 1)
            val indices = lo..hi
            val vicinity = mutableListOf<FeedItem>()
            for (index in indices) {
                vicinity.addAll(groups[index].items)
            }

            val map = buildActivityMap(vicinity, true)
            if (map.isNotEmpty()) {
                val deepLo = (displayIndex - 5).coerceIn(0, lo)
                val deepHi = (displayIndex + 5).coerceIn(hi, groups.size - 1)
                val indices2 = (deepLo..deepHi) - indices
                val list = mutableListOf<FeedItem>()
                for (index in indices2) {
                    list.addAll(groups[index].items)
                }
                // On duplicate ids the outer map's entry wins, since Map plus keeps the right-hand
                // value.
                FlipboardManager.instance.activityCache.fetchActivityFor(map + buildActivityMap(list, true))
            }
        }

        /**
         * With deep, also checks each item's refersTo and children, skipping a child with its
         * parent's id. Only items passing canFetchActivity and shouldFetchActivity(now) are keyed,
         * by section socialId when useSectionForId is set, else socialActivityId; null keys are
         * dropped and later items replace earlier ones. Cross posts are checked even when their
         * item fails, always keyed by socialActivityId.
         */
        fun buildActivityMap(items: List<FeedItem>, deep: Boolean, useSectionForId: Boolean = false): Map<String, FeedItem> {
            if (items.isEmpty()) {
                return emptyMap()
            }
            var actItems = items
            if (deep) {
                actItems = actItems + actItems.mapNotNull { it.refersTo } + actItems.flatMap {
                    (it.items)?.filterNot { child -> child.id == it.id } ?: emptyList()
                }
            }
            val result = ArrayMap<String, FeedItem>()
            val now = System.currentTimeMillis()
            for (item in actItems) {
                if (item.canFetchActivity() && item.shouldFetchActivity(now)) {
                    (if (useSectionForId) {
                        item.section?.socialId
                    } else {
                        item.socialActivityId
                    })?.let {
                        result[it] = item
                    }
                }
                val crossPosts = item.crossPosts
                if (crossPosts != null) {
                    for (crossPost in crossPosts) {
                        if (crossPost.canFetchActivity() && crossPost.shouldFetchActivity(now)) {
                            crossPost.socialActivityId?.let {
                                result[it] = crossPost
                            }
                        }
                    }
                }
            }
            return result
        }
    }
}
