/*
 * Binds a GroupHeaderItem to the inflated group header layout, showing its title and optional
 * subtitle and sending opt-out clicks to the SectionActions handler.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.startup.SectionActions
import util.RxUtils
import flipboard.model.FeedItem
import flipboard.service.Section
import res.LayoutIds
import res.ViewIds

/**
 * A group header has a title, maybe also a subtitle, and an opt-out button.
 */
class PackageGroupHeaderHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
        BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.packageGroupHeader, parent, false)) {

    private val titleView = itemView.findViewById<TextView>(ViewIds.groupHeaderTitle)
    private val subtitleView = itemView.findViewById<TextView>(ViewIds.groupHeaderSubtitle)
    private val optOutView = itemView.findViewById<View>(ViewIds.groupHeaderOptOut)

    /**
     * Reassigned on each bind, and the opt-out click reads it, so a click always acts on the most
     * recently bound header.
     */
    private lateinit var groupHeaderItem: GroupHeaderItem

    init {
        optOutView.setOnClickListener { actionHandler.optOutOfGroup(groupHeaderItem.item) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        groupHeaderItem = packageItem as GroupHeaderItem

        titleView.text = groupHeaderItem.title
        RxUtils.setTextOrGone(subtitleView, groupHeaderItem.subtitle)

        // The opt-out button shows only when there is a non-null title and the body, cast to
        // FeedItem, has an opt-out section link.
        val hasOptOut = groupHeaderItem.title != null && (groupHeaderItem.item.body as FeedItem).optOutSectionLink != null
        optOutView.visibility = if (hasOptOut) View.VISIBLE else View.GONE
    }
}
