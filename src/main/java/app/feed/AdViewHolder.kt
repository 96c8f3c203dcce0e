/*
 * Binds an ad shadow item to a bare placeholder View sized like the ad's real view, and reports
 * the ad's position as its count.
 */
package app.feed

import android.view.View
import android.view.ViewGroup
import flipboard.gui.CountProvider
import flipboard.gui.MarginViewGroup
import flipboard.service.Section

class AdViewHolder(parent: ViewGroup) : BaseItemViewHolder(View(parent.context)), CountProvider {

    lateinit var item: AdShadowItem

    override fun getCount(): Int = item.adHolder.ad.position

    override fun bind(packageItem: PackageItem, section: Section) {
        item = packageItem as AdShadowItem
        val adView = item.adHolder.adViewHolder.view

        val layoutHelper = MarginViewGroup
        // Margins are included so the placeholder takes up the same space as the laid-out ad.
        itemView.layoutParams = ViewGroup.LayoutParams(layoutHelper.getWidthWithMargins(adView), layoutHelper.getHeightWithMargins(adView))
    }

}
