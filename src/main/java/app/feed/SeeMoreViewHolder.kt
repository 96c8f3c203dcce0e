package app.feed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.startup.SectionActions
import flipboard.service.Section
import res.LayoutIds

/**
 * The "see more" row under a group: a tap opens the group's see-more section, when it has one.
 */
class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
    BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.package_see_more, parent, false)) {

    override fun bind(pkgItem: PackageItem, section: Section) {
        val seeMoreLink = (pkgItem as SeeMoreItem).franchiseItem.seeMoreLink
        (itemView as TextView).setOnClickListener {
            seeMoreLink?.let { actionHandler.openSectionLink(it) }
        }
    }
}
