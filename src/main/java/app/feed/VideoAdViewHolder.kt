/*
 * Wraps a PersistentVideoAdView as a feed view holder. create builds the view from the persistent
 * video ad layout. bind passes the ad from an AdItem3 to the view, together with the ad manager
 * and the section.
 */
package app.feed

import android.view.ViewGroup
import res.LayoutIds
import flipboard.gui.PersistentVideoAdView
import flipboard.service.AdManager2
import flipboard.service.Section

/**
 * Video ad view holder that encapsulates behavior needed from PersistentVideoAdView.
 */
class VideoAdViewHolder(private val videoAdView: PersistentVideoAdView, private val adManager: AdManager2, private val section: Section) : BaseItemViewHolder(videoAdView) {

    /**
     * Uses the section passed to bind, which shadows the one given at construction; a non-AdItem3
     * item makes the cast throw.
     */
    override fun bind(packageItem: PackageItem, section: Section) {
        val ad = (packageItem as AdItem3).adHolder.ad
        videoAdView.bindAd(adManager, section, ad)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager2, section: Section): VideoAdViewHolder {
            val context = parent.context
            val videoAdView = PersistentVideoAdView(context, LayoutIds.persistent_video_ad)
            return VideoAdViewHolder(videoAdView, adManager, section)
        }
    }
}
