package app.feed

import app.feed.PackageLayout.Companion.ViewType
import flipboard.service.AdManager

/**
 * Ad item whose view is an empty placeholder sized like the ad.
 */
class AdShadowItem(adHolder: AdManager.AdHolder) :
    AdItem2<AdManager.AdHolder>(ViewType.AD_SHADOW, adHolder)
