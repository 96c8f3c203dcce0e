/*
 * Inflates a follow-discovery list as the holder's root view. Each bind caps its height and hands
 * it the section and the card's franchise item.
 */
package app.feed

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.service.Section
import res.LayoutIds

class RecommendedTopicsViewHolder(context: Context, parent: ViewGroup, private val maxHeight: Int) :
    BaseItemViewHolder(LayoutInflater.from(context).inflate(LayoutIds.followDiscoveryList, parent, false)) {
    /**
     * The cast assumes the inflated layout's root is a FollowDiscoveryListView; otherwise
     * construction throws.
     */
    private val listView: FollowDiscoveryListView = itemView as FollowDiscoveryListView
    private lateinit var recommendedTopicsItem: RecommendedTopicsCard

    override fun bind(pkgItem: PackageItem, section: Section) {
        recommendedTopicsItem = pkgItem as RecommendedTopicsCard
        // The height cap is fixed per holder by the constructor and reapplied on every bind.
        listView.setMaxHeight(maxHeight)
        listView.bindSection(section, recommendedTopicsItem.franchiseItem)
    }
}
