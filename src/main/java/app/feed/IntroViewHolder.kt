/*
 * Displays an intro package item. bind stores the IntroItem and fills the title and author texts.
 * The click listener, set once at construction, reads that stored item to open the author's
 * section link.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import res.LayoutIds
import res.ViewIds
import app.startup.SectionActions
import util.RxUtils
import flipboard.service.Section

class IntroViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.package_item_intro, parent, false)) {

    private val titleText: TextView = itemView.findViewById(ViewIds.package_item_intro_text)
    private val authorNameText: TextView = itemView.findViewById(ViewIds.package_item_intro_author_name)
    private val authorDescText: TextView = itemView.findViewById(ViewIds.package_item_intro_author_description)

    /**
     * Assigned on each bind; a tap before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var introItem: IntroItem

    init {
        authorNameText.setOnClickListener(this@IntroViewHolder::onAuthorClicked)
    }

    private fun onAuthorClicked(v: View) {
        // Does nothing when the intro has no author link.
        introItem.link?.let { actionHandler.openSectionLink(it) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        introItem = packageItem as IntroItem
        titleText.text = introItem.title
        RxUtils.setText(authorNameText, introItem.linkTitle)
        RxUtils.setText(authorDescText, introItem.linkSubtitle)
    }
}
