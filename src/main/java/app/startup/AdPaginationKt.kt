/*
 * Filters a lazy sequence of feed items for brand safety against the last REGULAR group among
 * precedingGroups. Items pass two safety filters. Then items without brand-safety keys are
 * recorded, while an item with keys is remembered as the current ad. The last filter keeps an ad
 * only if every item recorded so far is safe with it. Any other item is kept only if it is safe
 * with the remembered ad.
 */
package app.startup

import flipboard.gui.section.Group
import flipboard.model.FeedItem
import flipboard.util.BrandSafetyChecker

fun Sequence<FeedItem>.paginateAds(precedingGroups: List<Group>): Sequence<FeedItem> {
    val alreadyPaginatedItems = mutableListOf<FeedItem>()
    var adToDelete: FeedItem? = null
    // Despite the name, this is the last REGULAR group, or null when there is none.
    val firstRegularGroup: Group? = precedingGroups.lastOrNull { it.pageType == Group.GroupType.REGULAR }
    return this.filter {
        BrandSafetyChecker.isSafeForGroupItems(it, firstRegularGroup)
    }.filter {
        if (it.isGroup()) {
            // A group survives only if all its children pass, and a group with null items is
            // dropped.
            it.items?.all { item -> BrandSafetyChecker.isSafeForAdInGroup(item, firstRegularGroup) } ?: false
        } else {
            BrandSafetyChecker.isSafeForAdInGroup(it, firstRegularGroup)
        }
    }.onEach {
        if (it.adHolder?.brandSafetyKeys != null) {
            adToDelete = it
        } else {
            alreadyPaginatedItems.add(it)
        }
    }.filter {
        it.adHolder?.run {
            brandSafetyKeys?.let { keys ->
                alreadyPaginatedItems.all { item ->
                    BrandSafetyChecker.isBrandSafe(item, ad, keys)
                }
            }
        } ?: adToDelete.let { adItem ->
            val flintAd = adItem?.flintAd
            val keys = adItem?.adHolder?.brandSafetyKeys
            flintAd == null || keys == null || BrandSafetyChecker.isBrandSafe(it, flintAd, keys)
        }
    }
}
