package app.feed

import app.feed.PackageLayout.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager.AdHolder

/**
 * A [PackageItem] which represents a native ad that can be viewed inside the standard Storyboard view.
 */
class NativeStoryboardAdItem(adHolder: AdHolder) :
    AdItem2<AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, adHolder) {
    /**
     * Shows the item the ad refers to, falling back to the ad's own item.
     */
    val feedItem: FeedItem = adHolder.ad.item.refersTo ?: adHolder.ad.item

    /**
     * Null when the ad item has no section or that section has no tile image.
     */
    val image: Image? = adHolder.ad.item.section?.tileImage
}
