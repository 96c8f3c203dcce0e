/*
 * Shows an ad card in a feed list, optionally wrapped in a native ad view that then becomes the
 * holder's root. create inflates the card, pads whichever view is the root and builds the holder.
 * bind then passes the ad's item to the card and wires its click and session callbacks to the
 * event listener.
 */
package app.feed

import android.view.ViewGroup
import app.feed.FeedSectionView.AdEventListener
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.gui.section.item.AdCardView
import flipboard.service.Section
import res.DimenRes
import res.LayoutIds

/**
 * Holder that shows an ad in an [AdCardView]. For native ads the card is wrapped in a Google [NativeAdView],
 * which then becomes the item view.
 */
class NativeAdViewHolder private constructor(
    private val card: AdCardView,
    private val nativeAdView: NativeAdView?,
    private val eventHandler: AdEventListener
) : BaseItemViewHolder(nativeAdView ?: card) {

    override fun bind(packageItem: PackageItem, section: Section) {
        val ad = (packageItem as AdItem2<*>).adHolder.ad
        val adItem = ad.item
        // If refersTo is null, nothing below runs, so the card keeps whatever it showed before.
        val refersTo = adItem.refersTo ?: return

        val unifiedAd = adItem.dfpUnifiedNativeAd
        if (unifiedAd != null) {
            nativeAdView?.setNativeAd(unifiedAd)
        }

        eventHandler.onAdClicked(ad, itemView)

        card.setItem(adItem, section)

        // The card's click listener is set only on the non-native path, and only when the target
        // is not a custom-template ad.
        if (nativeAdView == null && !refersTo.isDfpCustomTemplateAd) {
            card.setOnClickListener { eventHandler.onAdShown(ad) }
        }

        card.setOnSessionBegun { eventHandler.onAdRemoved(ad) }

        card.setOnSessionEnded { eventHandler.onAdDismissed(ad) }
    }

    companion object Factory {
        fun create(
            parent: ViewGroup,
            adEventHandler: AdEventListener,
            useNative: Boolean,
            spanCount: Int?
        ): NativeAdViewHolder {
            val margin = parent.context.resources.getDimensionPixelSize(DimenRes.adItemPadding)
            val paddingBottom = parent.context.resources.getDimensionPixelSize(DimenRes.adItemPaddingTop)
            val card = AdCardView.create(parent.context, LayoutIds.packageAdItem, true, spanCount = spanCount)
            // Padding goes on exactly one view: the card when not native, otherwise the wrapping
            // native view.
            if (!useNative) {
                card.setPadding(margin, paddingBottom, margin, margin)
            }

            val nativeAdView = if (useNative) {
                val adView = card.nativeAdView
                adView.setPadding(margin, paddingBottom, margin, margin)
                adView
            } else null

            return NativeAdViewHolder(card, nativeAdView, adEventHandler)
        }
    }
}
