/*
 * Header view holder for the today tab: the title is a greeting built from the context, and the
 * description shows the item's subtitle through setTextOrGone.
 */
package app.feed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import res.LayoutIds
import res.ViewIds
import app.startup.SectionTextFormatter
import util.RxUtils
import flipboard.service.Section

class TodayTabViewHolder(parent: ViewGroup) :
    BaseItemViewHolder(
        LayoutInflater.from(parent.context).inflate(
            LayoutIds.header_today_tab,
            parent,
            false
        )
    ) {

    private lateinit var sectionHeaderItem: TodayHeaderItem
    private val descriptionView: TextView
    private val titleView: TextView

    init {
        this.titleView = itemView.findViewById(ViewIds.header_today_tab_title)
        this.descriptionView = itemView.findViewById(ViewIds.header_today_tab_description)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws if the package item is not a TodayHeaderItem, so this holder must only
        // be bound to that item type.
        sectionHeaderItem = packageItem as TodayHeaderItem
        titleView.text = SectionTextFormatter.buildGreeting(itemView.context)
        RxUtils.setTextOrGone(descriptionView, sectionHeaderItem.subtitle)
    }
}
