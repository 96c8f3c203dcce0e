/*
 * Helpers for board ads: they free an ad holder's resources according to its view type, test which
 * DFP sizes a feed item carries, and decide whether brand safety applies to an ad. The size tests
 * feed the brand-safety decision, which otherwise turns on flags read from
 * ConfigManager.getConfig().
 */
package flipboard.gui.board

import flipboard.gui.MraidAdView
import flipboard.gui.section.item.AdItemView2
import flipboard.gui.section.item.MraidAdCardView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.ConfigManager

/**
 * The view's type picks the cleanup; unmatched views destroy both kinds of native ad.
 */
fun AdManager.AdHolder.destroyAdResources() {
    val adView = view
    when {
        adView is MraidAdView -> adView.pauseMraid()
        adView is AdItemView2 -> adView.destroyAdView()
        adView is MraidAdCardView -> {
            ad.item?.dfpNativeCustomTemplateAd?.destroy()
            adView.release()
        }
        else -> {
            ad.item?.dfpUnifiedNativeAd?.destroy()
            ad.item?.dfpNativeCustomTemplateAd?.destroy()
        }
    }
}

/**
 * A missing item counts as not that size.
 */
fun Ad.is300x250Ad() = item?.hasDfpAdSize(300, 250) ?: false

fun Ad.is300x600Ad() = item?.hasDfpAdSize(300, 600) ?: false

fun Ad.is360x470Ad() = item?.hasDfpAdSize(360, 470) ?: false

fun Ad.isBrandSafetyApplicable(): Boolean {
    val item = this.item
    // A wrapping item defers to the item it refers to.
    val refersTo: FeedItem? = item?.refersTo ?: item

    // The first matching branch wins, so a custom-template ad uses its own flag even if it also
    // matches a banner size.
    return when {
        refersTo == null -> false
        isDfpMediationAd -> false
        ad_type == "no-ad" -> false
        refersTo.dfpNativeCustomTemplateAd != null -> refersTo.isBrandSafetyAd
        refersTo.isNativeAdx -> ConfigManager.getConfig().useBrandSafetyWithNativeSystemTemplateAds
        refersTo.isMraidAd -> false
        refersTo.isMraidFullBleed -> ConfigManager.getConfig().useBrandSafetyWithFullscreenBannerAds
        is300x250Ad() -> ConfigManager.getConfig().useBrandSafetyWith300x250BannerAds
        is300x600Ad() -> ConfigManager.getConfig().useBrandSafetyWith300x600BannerAds
        is360x470Ad() -> ConfigManager.getConfig().useBrandSafetyWith360x470BannerAds
        else -> false
    }
}

// MRAID ads carry a single size; MRAID AdX ads list every size they accept.
fun FeedItem.hasDfpAdSize(width: Int, height: Int): Boolean {
    return when {
        isMraidAd -> {
            val size = size ?: return false
            size.width == width && size.height == height
        }
        isMraidAdx -> {
            val dfpAdSizes = dfp_ad_sizes ?: return false
            // Any one matching entry is enough.
            dfpAdSizes.firstOrNull { it.width == width && it.height == height } != null
        }
        else -> false
    }
}
