/*
 * Inflates the section package layout and fills it from a SectionItem: cover image, title, an
 * optional avatar, author text, a header attribution view and a footer action bar. The click
 * listener set in init reads the lateinit sectionItem that bind assigns, so bind must run before
 * any click. A click before the first bind throws UninitializedPropertyAccessException.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.startup.SectionActions
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader
import util.RxUtils

class SectionViewHolder (
    section: Section,
    parent: ViewGroup,
    actionHandler: SectionActions
) : BaseItemViewHolder (
        LayoutInflater.from(parent.context).inflate(R.layout.package_item_section, parent, false)
    ) {

    private val sectionImage: FLMediaView = itemView.findViewById(R.id.package_item_section_image)
    private val sectionTitle: TextView = itemView.findViewById(R.id.package_item_section_title)
    private val avatarView: FLMediaView =  itemView.findViewById(R.id.package_item_section_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_item_section_author)
    private val itemHeader = ItemAttributionView(section, itemView, actionHandler, false)
    private val itemFooter: FeedItemActionBarHolder = FeedItemActionBarHolder(itemView, actionHandler, true, false)

    private lateinit var sectionItem: SectionItem

    init {
        itemView.setOnClickListener {
            onItemClick(actionHandler, this, it)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException for any other PackageItem, so this holder must only
        // be given section items.
        sectionItem = packageItem as SectionItem

        itemFooter.bindPackageItem(packageItem)

        itemHeader.bind(sectionItem.item.legacyItem, sectionItem.isChecked)

        val context = itemView.context
        ImageLoader.createRequestFactory(context)
                .fromValidImage(sectionItem.coverImage)
                .intoMediaView(sectionImage)
        sectionTitle.text = sectionItem.title

        // Visibility is set on both branches because the same holder can be bound again. For
        // example, an item without an avatar binds after one that had an avatar, and the earlier
        // item's GONE or VISIBLE state must not carry over.
        with(sectionItem.avatar) {
            if (this == null) {
                avatarView.visibility = View.GONE
            } else {
                avatarView.visibility = View.VISIBLE
                ImageLoader.createRequestFactory(context)
                    .placeholderResId(R.drawable.avatar_placeholder)
                    .fromValidImage(this)
                    .intoMediaView(avatarView)
            }
        }
        RxUtils.bindText(authorView, sectionItem.author)
    }

    companion object {
        /**
         * Opens the bound feed item with the holder's root view and the fixed "layout" tag. It
         * reads the item from the holder, so the item is whatever bind last assigned.
         */
        private fun onItemClick(actionHandler: SectionActions,
                                holder: SectionViewHolder, view: View?) {
            actionHandler.openFeedItem(holder.sectionItem.item, holder.itemView, "layout")
        }
    }
}
