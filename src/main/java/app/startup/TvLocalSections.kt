/*
 * Loads the list of local TV sections once and caches it for the rest of the process. The first
 * getSectionsObservable call fetches the "local" lists, and TvSectionLinkMapper converts and
 * caches them while recording selectedIndex. findSavedLocationIndex and saveLocation only work
 * once that cache is filled and otherwise return -1 or do nothing.
 */
package app.startup

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedSection
import flipboard.model.MyListResult
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import util.applySchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

object TvLocalSections {
    private var tvSections: List<ValidSectionLink>? = null
    /**
     * Stays -1 until a fetched item has proximityRank 1.
     */
    var selectedIndex = -1

    fun getSectionsObservable(): Observable<List<ValidSectionLink>> {
        // The local copy lets the null check smart-cast; a cached list is replayed without any
        // network call.
        val tvSections = tvSections
        return if (tvSections != null) {
            Observable.just(tvSections)
        } else {
            FlipboardManager.instance.flapClient.api.getThanksLists("local")
                    .applySchedulers()
                    .map(TvSectionLinkMapper)
        }
    }

    fun findSavedLocationIndex(): Int {
        val oldLocation = SettingsPrefs.getGlobalSharedPrefs().getString("flipboard_tv_local_location", null)
                ?: return -1
        // With no saved location, no cached list or no matching remoteId, the result is -1.
        return tvSections?.indexOfFirst { it.remoteId == oldLocation } ?: -1
    }

    fun saveLocation(index: Int) {
        // Returns without saving when the list has not been loaded yet.
        val tvSection = tvSections?.get(index) ?: return
        SettingsPrefs.getGlobalSharedPrefs().edit().putString("flipboard_tv_local_location", tvSection.remoteId).apply()
    }

    private object TvSectionLinkMapper : Function<MyListResult, List<ValidSectionLink>> {
        override fun apply(myListResult: MyListResult): List<ValidSectionLink> {
            val items = myListResult.items
            val sectionLinks = items.mapIndexed { index: Int, feedSection: FeedSection ->
                val valid = ValidSectionLink(
                        remoteid = feedSection.remoteid,
                        title = feedSection.title,
                        service = feedSection.service
                )
                // If several items have rank 1 the last one wins; if none does, selectedIndex
                // keeps its previous value.
                if (feedSection.proximityRank == 1) {
                    selectedIndex = index
                }
                valid
            }
            // The mapper fills the cache as a side effect, so later getSectionsObservable calls
            // use Observable.just.
            tvSections = sectionLinks
            return sectionLinks
        }
    }
}
