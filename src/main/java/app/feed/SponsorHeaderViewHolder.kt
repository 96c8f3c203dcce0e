/*
 * Shows a sponsor header row with an icon and a name, both taken from a SponsorHeaderItem at bind
 * time.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import res.LayoutIds
import res.ViewIds
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

class SponsorHeaderViewHolder(
    parent: ViewGroup,
) : BaseItemViewHolder(
        LayoutInflater
            .from(parent.context)
            .inflate(LayoutIds.layout_item_section_sponsor, parent, false),
    ) {
    private val icon = itemView.findViewById<FLMediaView>(ViewIds.ItemSectionSponsorIcon)
    private val nameText = itemView.findViewById<TextView>(ViewIds.ItemSectionSponsorName)

    override fun bind(
        packageItem: PackageItem,
        section: Section,
    ) {
        // This throws if any other item type is bound to this holder; after the cast, packageItem
        // is smart-cast for the lines below.
        packageItem as SponsorHeaderItem
        // Clearing first keeps a recycled row from showing an earlier sponsor's icon while the new
        // one loads, or at all when there is no image.
        icon.clearImage()
        val image = packageItem.image
        if (image != null) {
            icon.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(itemView.context).fromValidImage(image).intoMediaView(icon)
        } else {
            // With no image, the icon is removed from the layout instead of being left as an empty
            // space.
            icon.visibility = View.GONE
        }
        nameText.text = packageItem.name
    }
}
