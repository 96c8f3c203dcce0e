/*
 * Helpers that resolve an item's display size and that count, visit or collect the feed items in
 * package items by dispatching on each item's type; unlisted types contribute nothing.
 */
package app.feed

import app.feed.item.Item2
import app.startup.ImageFitChecker
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.model.toValidItem

fun pickViewType(
    itemModel: Item2<FeedItem>,
    image: ValidImage,
    size: Item2.Size,
    carouselWidthPx: Int,
    carouselHeightPx: Int,
): Item2.Size = when (size) {
    // Only Undefined is resolved, to FullPage for full-bleed candidates at the carousel size and
    // to the default size otherwise; explicit sizes pass through.
    Item2.Size.Undefined -> if (ImageFitChecker.isFullBleedCandidate(itemModel, image, carouselWidthPx, carouselHeightPx)) {
        Item2.Size.FullPage
    } else {
        PackageLayout.defaultItemSize
    }
    else -> size
}

val Collection<PackageItem>.numberOfItems get() = sumOf { it.numberOfItems }

val PackageItem.numberOfItems
    get() = when (this) {
        is ItemListProvider -> items.size
        is FeedItemCard<*> -> 1
        else -> 0
    }

/**
 * startAt skips items only for list providers (2 on five visits three); single cards and ads call
 * block once regardless, and an ad converting to null is skipped.
 */
fun PackageItem.forEachItem(startAt: Int, block: (Item2<FeedItem>) -> Unit) {
    when (this) {
        is ItemListProvider -> items.drop(startAt).forEach(block)
        is FeedItemCard<*> -> block(item)
        is NativeStoryboardAdItem -> feedItem.toValidItem()?.also(block)
        else -> {}
    }
}

fun Collection<PackageItem>.allFeedItems() = flatMap {
    when (it) {
        is ItemListProvider -> it.items.map { item2 -> item2.feedItem }
        is FeedItemCard<*> -> listOf(it.item.feedItem)
        is CoverCard -> listOf(it.coverItem.feedItem)
        is FranchiseCarouselItem -> it.items.map { item2 -> item2.feedItem }
        else -> emptyList()
    }
}
