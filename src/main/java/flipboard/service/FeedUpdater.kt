package flipboard.service

import com.google.gson.InstanceCreator
import com.google.gson.JsonParser
import dk.SectionListener
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.schedulers.Schedulers
import json.JsonUtil

/**
 * Fetches section feeds from the flap server (users/updateFeed) into their sections. A refresh
 * replaces a section's items with the first page; loading more appends the page after the section's
 * page key. Sections tell their listeners through fetchStarted/fetchEnded/fetchFailed.
 */
object FeedUpdater {
    /** Items asked for per page when the caller gives no limit. */
    private const val PAGE_SIZE = 30

    /** One page of one section: its items and the key of the page after it (null at the end). */
    private class Page(val items: List<FeedItem>, val nextPageKey: String?)

    /**
     * Fetches one page of [section] on an I/O thread and stores it; emits the section when done.
     * Nothing is fetched while the section is fetching already.
     */
    private fun fetch(section: Section, loadMore: Boolean, limit: Int): Observable<Section> {
        if (section.isFetching || (loadMore && section.isEOF)) {
            return Observable.empty()
        }
        val pageKey = if (loadMore) section.pageKey else null
        val pageSize = if (limit > 0) limit else PAGE_SIZE
        section.fetchStarted(loadMore)
        return FlipboardManager.instance.flapClient.api
            .updateFeedPage(section.remoteId, pageSize, pageKey, false)
            .subscribeOn(Schedulers.io())
            .map { body -> body.use { parsePage(section, it.string()) } }
            .map { page ->
                val items = section.items
                if (!loadMore) {
                    items.clear()
                }
                items.addAll(page.items)
                if (!loadMore) {
                    section.postItemEvent(Section.SectionItemEvent.ItemsRefreshed())
                }
                for (item in page.items) {
                    section.postItemEvent(Section.SectionItemEvent.ItemEmitted(item, loadMore))
                    section.postEvent(Section.Event.ItemReceived(item))
                }
                section.fetchEnded(loadMore, page.nextPageKey)
                section
            }
            .doOnError { section.fetchFailed(it) }
    }

    /** The feed as the server sends it: one JSON object a line, a "metadata" one per section (read into [section]'s meta and its owner, type and title). */
    private fun parsePage(section: Section, text: String): Page {
        val items = ArrayList<FeedItem>()
        var nextPageKey: String? = null
        for (line in text.lineSequence()) {
            if (line.isBlank()) continue
            val element = JsonParser.parseString(line)
            if (!element.isJsonObject) continue
            val obj = element.asJsonObject
            if (obj.get("type")?.takeIf { it.isJsonPrimitive }?.asString == "metadata") {
                nextPageKey = obj.get("pageKey")?.takeIf { it.isJsonPrimitive }?.asString
                JsonUtil.gson().newBuilder().registerTypeAdapter(Section.Meta::class.java, InstanceCreator { section.meta }).create().fromJson(obj, Section.Meta::class.java)
                // the owner, type and title the server names: the section's table-of-contents entry holds them
                val toc = section.tocSectionForEdit
                fun sent(key: String) = obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString
                toc.userid = sent("userid") ?: toc.userid
                toc.feedType = sent("feedType") ?: toc.feedType
                toc.title = sent("title") ?: toc.title
                section.postEvent(Section.Event.MetaUpdated())
            } else {
                JsonUtil.gson().fromJson(obj, FeedItem::class.java)?.let { items.add(it) }
            }
        }
        return Page(items, nextPageKey)
    }

    private fun start(observable: Observable<Section>, listener: SectionListener<Section, Section.UpdateState, Any?>? = null) {
        observable.subscribe({ listener?.onSectionUpdate(it, Section.UpdateState.END_UPDATE, null) }, { error ->
            listener?.onSectionUpdate(null, Section.UpdateState.EXCEPTION, error)
        })
    }

    /**
     * Fetches the first page of [section] again. [fromUserInteraction] marks a refresh the user
     * asked for (pull to refresh). [limit] above 0 is the page size.
     */
    @JvmStatic
    @JvmOverloads
    fun refreshSection(section: Section, fromUserInteraction: Boolean, triggerFetch: Boolean = false, limit: Int = -1) {
        if (fromUserInteraction) {
            section.requestRefresh(true)
        }
        start(fetch(section, false, limit))
    }

    /** Like [refreshSection]; true when a fetch was started (none was running already). */
    @JvmStatic
    @JvmOverloads
    fun fetchSection(section: Section, fromUserInteraction: Boolean, triggerFetch: Boolean, limit: Int? = null): Boolean {
        if (section.isFetching) return false
        refreshSection(section, fromUserInteraction, triggerFetch, limit ?: -1)
        return true
    }

    /** Fetches the section's first page (the feed of a magazine after a flip, for example). */
    @JvmStatic
    fun updateSection(section: Section, fromUserInteraction: Boolean, triggerFetch: Boolean) =
        refreshSection(section, fromUserInteraction, triggerFetch)

    @JvmStatic
    fun updateFeed(section: Section, fromUserInteraction: Boolean, triggerFetch: Boolean) =
        refreshSection(section, fromUserInteraction, triggerFetch)

    /** Fetches the page after the section's page key and appends it. */
    @JvmStatic
    fun loadMore(section: Section, fromUserInteraction: Boolean) {
        start(fetch(section, true, -1))
    }

    @JvmStatic
    fun fetchMore(section: Section, fromUserInteraction: Boolean) = loadMore(section, fromUserInteraction)

    /**
     * Refreshes each of [sections]. [listener] hears each section as it ends; [emitter] gets the
     * list once all have ended (failed ones included, with what they held).
     */
    @JvmStatic
    @JvmOverloads
    fun refreshSections(
        sections: Collection<Section>,
        includeBoosts: Boolean = false,
        isComeback: Boolean = false,
        limit: Int = -1,
        remoteIds: List<String>? = null,
        options: Map<String, Any>? = null,
        listener: SectionListener<Section, Section.UpdateState, Any?>? = null,
        emitter: Observer<List<Section>>? = null
    ) {
        val list = sections.toList()
        Observable.fromIterable(list)
            .concatMap { section ->
                listener?.onSectionUpdate(section, Section.UpdateState.IN_PROGRESS, null)
                fetch(section, false, limit)
                    .doOnNext { listener?.onSectionUpdate(it, Section.UpdateState.END_UPDATE, null) }
                    .onErrorResumeNext { error: Throwable ->
                        listener?.onSectionUpdate(section, Section.UpdateState.EXCEPTION, error)
                        Observable.empty()
                    }
            }
            .toList()
            .subscribe({
                emitter?.onNext(list)
            }, { emitter?.onError(it) })
    }

    /**
     * Refreshes [sections]; with [onlyIfStale] only those never fetched, marked stale or asked to
     * refresh.
     */
    @JvmStatic
    @JvmOverloads
    fun updateSections(sections: Collection<Section>, onlyIfStale: Boolean, fromUserInteraction: Boolean, tocType: Int = 0) {
        val due = if (onlyIfStale) {
            sections.filter { it.lastUpdateTime == 0L || it.isStale || it.isForceRefresh }
        } else {
            sections.toList()
        }
        refreshSections(due)
    }
}
