/*
 * Keeps the signed-in user's carousel favorites in step across the server, a persistent cache and
 * an in-memory set of Section objects. Each change (add, remove, reorder, opt in or out) sends its
 * request in the background and then either reloads through loadFavorites or saves the returned
 * list and broadcasts it. loadFavorites uses the cached list when its version is at least the
 * stored version; otherwise it fetches, caches and stores the new version, then turns raw feed
 * sections into Sections via toSection. The cache keys "favorites" and "version" are shared by all
 * these paths, so the stored version decides whether the next load trusts the cache.
 */
package flipboard.io

import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.CarouselLimitException
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import util.observeOnMainThread
import util.subscribeInBackground
import app.messaging.MessageRelay
import app.messaging.NoOpConsumer
import app.messaging.ValueHolder
import app.startup.TimeUtils
import json.TypeToken
import java.util.concurrent.TimeUnit

object FavoritesManager {
    /**
     * Holds every Section built by toSection, both favorites and opt-outs, so findSection,
     * containsSection and the other lookups search both. Loads only add to it; only clearFavorites
     * and a successful removeFavorites shrink it.
     */
    private var sections: Set<Section> = emptySet()
    /**
     * Set on each load to the number of favorites, not counting opt-outs.
     */
    var favoriteCount = 0
        private set

    @JvmField
    val favoritesRelay: MessageRelay<FavoritesUpdate> = MessageRelay()

    init {
        // Refreshes board data when a favorited board arrives without its root topic
        favoritesRelay.stream
            .filter { update ->
                update is FavoritesUpdate.Loaded && update.favoritesAndOptOuts.favorites.any {
                    it.isBoard && it.meta.rootTopic == null
                }
            }
            .throttleFirst(3, TimeUnit.SECONDS)
            .doOnNext {
                // Fire-and-forget: errors and results of the sync are dropped by the no-op
                // consumer.
                FlipboardManager.instance.flapClient.syncBoards()
                    .subscribeInBackground()
                    .subscribe(NoOpConsumer())
            }
            .subscribe()
    }

    sealed class FavoritesUpdate {
        class Loaded(val favoritesAndOptOuts: SectionResponse) : FavoritesUpdate()
    }

    @JvmStatic
    val version: Int
        get() {
            // Returns 0 when nothing has been stored, including right after clearFavorites wipes
            // the cache.
            return PersistentCache.getCache().get("version", Int::class.java) ?: 0
        }

    @JvmStatic
    fun reorderFavorites(fromIndex: Int, toIndex: Int): Observable<SectionResponse> {
        // The server move uses the current stored version, and any emitted result is followed by a
        // full reload from the server.
        return FlipboardManager.instance.flapClient
            .client
            .moveCarouselFavorite(version, fromIndex, toIndex)
            .subscribeInBackground()
            .flatMap { clearAndRefreshFavorites() }
    }

    @JvmStatic
    fun storeVersion(version: Int) {
        val cache = PersistentCache.getCache()
        cache.put("version", version)
    }

    /**
     * Maps a server feed section to a Section, reusing an existing object where possible. The id
     * is todayFeed when it is non-empty, else remoteid; lookup goes first to the user's own
     * sections, then to this object's set, and only then builds a new Section. For example,
     * todayFeed "" with remoteid "x" looks up "x", while todayFeed "t" looks up "t" but still sets
     * queryText to "x".
     */
    private fun toSection(section: FeedSection): Section {
        var updatedSection: Section

        val feedSectionId = if (section.todayFeed.isNullOrEmpty() == false) {
            section.todayFeed
        } else {
            section.remoteid
        }

        val theUser = FlipboardManager.instance.currentUser
        val userSection = theUser.getSectionById(feedSectionId)
        if (userSection == null) {
            val sectionLocal = sections.firstOrNull { it.remoteId == feedSectionId }

            if (sectionLocal == null) {
                updatedSection = Section(TocSection(feedSectionId))
            }else{
                updatedSection = sectionLocal
            }

        }else{
            updatedSection = userSection
        }

        updatedSection.queryText = section.remoteid

        val sectionToEdit = updatedSection.tocSectionForEdit
        sectionToEdit.feedType = section.feedType
        sectionToEdit._private = section._private
        sectionToEdit.service = section.service
        sectionToEdit.title = section.title
        sectionToEdit.description = section.description
        sectionToEdit.image = section.image
        sectionToEdit.boardId = section.boardId
        sectionToEdit.subsections = section.subsections ?: emptyList()
        // Keeps only whether a today feed was present, not the id string itself.
        sectionToEdit.todayFeed = section.todayFeed.isNullOrEmpty() == false

        val meta = updatedSection.meta
        meta.mastheadLogoLight = section.mastheadLogoLight;
        meta.mastheadLogoDark = section.mastheadLogoDark;
        meta.dynamicFeed = section.dynamicFeed;
        meta.mastHeadAvatarLight = section.mastheadAvatarImageLight

        // Records the section so later lookups can find it even if the user does not own it.
        sections = sections.plus(updatedSection)

        return updatedSection
    }

    @JvmStatic
    fun addFavorite(sectionToAdd: Section, from: String): Observable<SectionResponse> {
        // The usage event is sent before the request, so it is logged even if the add later fails.
        trackUsage(sectionToAdd, UsageEvent.EventAction.favorite, from)
        return handleAddResponse(
            FlipboardManager.instance.flapClient.client.addCarouselFavoriteSection(
                version, sectionToAdd.remoteId, sectionToAdd.title,
                sectionToAdd.imageUrl
            )
        )
    }

    @JvmStatic
    fun clearFavorites() {
        // Wipes the whole cache, so the stored version also falls back to 0.
        PersistentCache.getCache().clear()
        sections = emptySet()
    }

    private fun clearAndRefreshFavorites(): Observable<SectionResponse> {
        val cache = PersistentCache.getCache()
        // With the cached list gone, loadFavorites has nothing to accept and must go to the
        // server, which is what makes this a forced refresh.
        cache.remove("favorites")
        return loadFavorites()
    }

    @JvmStatic
    fun findSection(sectionId: String): Section? {
        return sections.firstOrNull { it.matchesRemoteId(sectionId) }
    }

    @JvmStatic
    fun getSectionsForService(service: String): List<Section> {
        return sections.filter { it.service == service }
    }

    /**
     * Returns the contents of the persistent cache
     */
    @JvmStatic
    val cacheMap: Map<String, Any>
        get() {
            val cache = PersistentCache.getCache()
            return cache.getAll()
        }

    @JvmStatic
    fun loadFavorites(): Observable<SectionResponse> {
        // Captured by both lambdas below; set only when this call's fetch returns a non-null list,
        // so the relay fires only for fresh server data.
        var isFromServer = false
        // Logged-out users get an empty response straight away, with no cache read and no relay
        // message.
        return if (FlipboardManager.instance.currentUser.isLoggedIn()) {
            Observable.fromCallable {
                readPersistedFavorites()
            }
                .subscribeInBackground()
                .flatMap { optionalPersistedFavorites ->
                    val cachedFavorites = optionalPersistedFavorites.value
                    // A cached entry with a null list, or one older than the stored version, is
                    // ignored. For example, cache version 5 with stored version 6 (after an add
                    // response stored 6) forces a fetch.
                    if (cachedFavorites != null && cachedFavorites.value != null &&
                        cachedFavorites.version >= version
                    ) {
                        Observable.just(cachedFavorites)
                    } else {
                        FlipboardManager.instance.flapClient
                            .client
                            .getCarouselFavorites(version, TimeUtils.currentTimeSeconds())
                            .map { response: FavoritesResponse ->
                                FavoritesWithVersion(
                                    response.results, response.optOut?.feedSections, response.version
                                )
                            }
                            .doOnNext { response: FavoritesWithVersion ->
                                if (response.value != null) {
                                    val cache = PersistentCache.getCache()
                                    cache.put("favorites", response)
                                    storeVersion(response.version)
                                    isFromServer = true
                                }
                            }
                            .onErrorReturn {
                                // On a network error the stale cached list is reused, or an empty
                                // one at the current version; isFromServer stays false, so no
                                // relay message is sent.
                                cachedFavorites ?: FavoritesWithVersion(
                                    emptyList(),
                                    emptyList(), version
                                )
                            }
                    }
                }
                .observeOnMainThread()
                .map { response: FavoritesWithVersion ->
                    val favorites = response.value
                        ?.map { section ->
                        toSection(section)
                    }
                        ?: emptyList()
                    // Opt-out sections pass through toSection too, so they enter the in-memory set
                    // but are not marked as favorites or counted.
                    val optOut = response.optOut
                        ?.map { section ->
                        toSection(
                            section
                        )
                    }
                        ?: emptyList()
                    favoriteCount = favorites.size
                    for (section in favorites) {
                        section.isFavorite = true
                    }
                    SectionResponse(favorites, optOut)
                }
                .doOnNext { response: SectionResponse ->
                    //Send the relay message only if it has actually been updated.
                    if (isFromServer) {

                        favoritesRelay.send(FavoritesUpdate.Loaded(response))
                    }
                }
        } else {
            Observable.just<SectionResponse>(
                SectionResponse(
                    emptyList(),
                    emptyList()
                )
            )
        }
    }

    private fun readPersistedFavorites(): ValueHolder<FavoritesWithVersion?> {
        // The anonymous subclass keeps the generic type so the cache can deserialize into
        // FavoritesWithVersion.
        val type =
            object : TypeToken<FavoritesWithVersion?>() {}.type
        return try {
            val cache = PersistentCache.getCache()
            val cachedFavorites = cache
                .getOfType(
                    "favorites",
                    type
                ) as FavoritesWithVersion?
            // A null entry fails the cast, so a damaged cache is treated as empty
            cachedFavorites?.value?.forEach { section -> section as FeedSection }
            ValueHolder(cachedFavorites)
        } catch (e: Exception) {
            // Any read or cast failure yields an empty holder, which sends loadFavorites to the
            // server.
            e.printStackTrace()
            ValueHolder(null)
        }
    }

    /**
     * Shared by the single and batch add paths. A failed add saves the server's list and version
     * when one is returned, then ends the stream with an error, so the reload in flatMap runs only
     * for successful adds.
     */
    private fun handleAddResponse(response: Observable<AddFavoritesResponse>): Observable<SectionResponse> {
        return response.subscribeInBackground()
            .doOnNext { addResponse: AddFavoritesResponse ->
                if (addResponse.success == false) {
                    val favorites = addResponse.favorites
                    if (favorites != null) {
                        PersistentCache.getCache().put(
                            "favorites",
                            FavoritesWithVersion(
                                favorites.results,
                                favorites.optOut?.feedSections,
                                favorites.version
                            )
                        )
                        storeVersion(favorites.version)
                    }
                    if (addResponse.maxReached) {
                        // The carousel limit gets its own exception type so callers can tell it
                        // from a general failure.
                        throw CarouselLimitException("Add favorites failed. Home Carousel limit reached!")
                    }
                    throw IllegalStateException("Add favorites failed.")
                }
            }
            .flatMap { clearAndRefreshFavorites() }
    }

    private fun handleFavoritesResponse(
        favoritesObs: Observable<FavoritesResponse>
    ): Observable<FavoritesResponse> {
        // The response is passed on unchanged; saving and reloading are side effects on each
        // emission with non-null results.
        return favoritesObs.doOnNext { response: FavoritesResponse ->
            if (response.results != null) {
                PersistentCache.getCache().put(
                    "favorites",
                    FavoritesWithVersion(
                        response.results, response.optOut?.feedSections, response.version
                    )
                )
                storeVersion(response.version)
                // The version was just stored from this same response, so loadFavorites will take
                // the cached list and not set isFromServer; the relay is therefore sent here
                // directly.
                loadFavorites()
                    .doOnNext { sectionResponse: SectionResponse -> favoritesRelay.send(FavoritesUpdate.Loaded(sectionResponse)) }
                    .subscribe(NoOpConsumer())
            }
        }
    }

    private fun trackUsage(section: Section, action: UsageEvent.EventAction, navFrom: String?) {
        val event = UsageEvent.create(action, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.type, section.feedType)
        // ad_id is only attached when numberOffset is positive.
        if (section.numberOffset > 0) {
            event.set(UsageEvent.CommonEventData.ad_id, section.numberOffset)
        }
        event.set(UsageEvent.CommonEventData.ad_type, section.subtitle)
        event.set(UsageEvent.CommonEventData.referring_section_id, section.customTitle)
        event.submit()
    }

    /**
     * Returns the raw server response, not converted Sections; listeners see the change through
     * favoritesRelay.
     */
    fun optOut(section: Section): Observable<FavoritesResponse> {
        return handleFavoritesResponse(
            FlipboardManager.instance.flapClient.client.optOutCarouselSections(listOf(section.favoriteKey))
                .subscribeInBackground()
        )
    }

    fun removeFavorite(sectionToRemove: Section, navFrom: String): Observable<SectionResponse> {
        return removeFavorites(listOf(sectionToRemove), navFrom)
    }

    /**
     * One unfavorite event is logged for each section before the single batch request.
     */
    fun removeFavorites(sectionsToRemove: List<Section>, navFrom: String): Observable<SectionResponse> {
        for (section in sectionsToRemove) {
            trackUsage(section, UsageEvent.EventAction.unfavorite, navFrom)
        }
        return FlipboardManager.instance.flapClient.client.removeCarouselFavorites(
            version, sectionsToRemove.map { it.favoriteKey }
        )
            .subscribeInBackground()
            .doOnNext { result ->
                if (result.success) {
                    // Local removal depends on the success flag, but the reload below runs for any
                    // emitted result.
                    sections = sections.minus(sectionsToRemove)
                }
            }
            .flatMap { clearAndRefreshFavorites() }
    }

    fun optIn(section: Section): Observable<FavoritesResponse> {
        return handleFavoritesResponse(
            FlipboardManager.instance.flapClient.client.optOutCarouselFavorites(listOf(section.favoriteKey))
                .subscribeInBackground()
        )
    }

    /**
     * Without a logged-in user no request is made and nothing is broadcast.
     */
    fun refreshFavorites() {
        if (FlipboardManager.instance.currentUser.isLoggedIn() == false) {
            return
        }
        handleFavoritesResponse(FlipboardManager.instance.flapClient.client
            .getCarouselFavorites(version, TimeUtils.currentTimeSeconds()).subscribeInBackground())
             .subscribe(NoOpConsumer())
    }

    fun addFavorites(sectionsToAdd: List<Section>, originalNavFrom: String): Observable<SectionResponse> {
        for (section in sectionsToAdd) {
            val navFrom =
                if (section.isFromBranchDeepLink()) "branch_deep_link" else originalNavFrom
            trackUsage(section, UsageEvent.EventAction.favorite, navFrom)
        }
        return handleAddResponse(
            FlipboardManager.instance.flapClient.client.addCarouselFavorites(
                version, sectionsToAdd.map { it.remoteId }
            )
        )
    }

    fun containsSection(section: Section): Boolean {
        return sections.any { s -> s.isSameSection(section) }
    }

    /** The favorites held now, by remote id; for debug dumps. */
    @JvmName("getCacheMapBySection")
    fun getCacheMap(): Map<String, Section> = sections.associateBy { it.remoteId }

    fun containsRemoteId(remoteId: String): Boolean {
        return sections.any { s -> s.remoteId == remoteId }
    }

    fun getSectionsForTopic(rootTopicId: String): List<Section> {
        // Topics match on their own remoteId, boards on their meta root topic; a board whose root
        // topic is still null, which the init sync is meant to fill, never matches.
        return sections.filter { section: Section ->
                if (section.isTopic) {
                    Section.topicIdsMatch(rootTopicId, section.remoteId)
                } else if (section.isBoard) {
                    val topicId = section.meta.rootTopic
                    topicId != null && Section.topicIdsMatch(rootTopicId, topicId)
                } else {
                    false
                }
            }
    }

    fun discardAndReload() {
        // Drops the cached list and reloads from the server, ignoring the result and any error.
        clearAndRefreshFavorites().subscribe(NoOpConsumer())
    }

    fun countDynamicFeeds(): Int {
        var count = 0
        for (section in sections) {
            // Counts sections whose meta.dynamicFeed flag is false.
            if (!section.meta.dynamicFeed) {
                // The pre-increment is checked for wrapping past Int.MAX_VALUE, which throws
                // instead of returning a negative count.
                if (++count < 0) {
                    throw ArithmeticException("Count overflow has happened.")
                }
            }
        }
        return count
    }
}
