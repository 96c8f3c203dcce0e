/*
 * Builds the end-of-feed share footer. Both buttons open section detail with the same
 * "layout_end_of_feed" source. Each bind picks one of three states from the section and the
 * package item.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.startup.SectionActions
import flipboard.gui.IconButton
import flipboard.service.Section
import res.LayoutIds
import res.StringIds
import res.ViewIds

class ShareFooterViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
    BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.shareActions, parent, false)) {
    private val footerTitleView = itemView.findViewById<TextView>(ViewIds.shareActionsFooterTitle)
    private val footerDescriptionView = itemView.findViewById<TextView>(ViewIds.shareActionsFooterDescription)
    private val largeShareButton = itemView.findViewById<IconButton>(ViewIds.shareActionsLargeShareButton)
    private val smallShareButton = itemView.findViewById<IconButton>(ViewIds.shareActionsSmallShareButton)

    init {
        smallShareButton.setOnClickListener { actionHandler.openSectionDetail("layout_end_of_feed") }
        largeShareButton.setOnClickListener { actionHandler.openSectionDetail("layout_end_of_feed") }
    }

    override fun bind(pkgItem: PackageItem, section: Section) {
        val context = itemView.context
        // The dynamic-today check comes first, so an enabled FeedActionsItem in such a section
        // still gets the dynamic texts.
        when {
            // Dynamic today: title and description both shown with their own strings, small button
            // only.
            section.isDynamicFeedToday -> {
                footerTitleView.text = context.getString(StringIds.dynamicFeedFooterTitle)
                footerTitleView.visibility = View.VISIBLE
                footerDescriptionView.text = context.getString(StringIds.dynamicFeedFooterDescription)
                footerDescriptionView.visibility = View.VISIBLE
                largeShareButton.visibility = View.GONE
                smallShareButton.visibility = View.VISIBLE
            }
            // Enabled feed actions: title hidden, description shown, small button only.
            pkgItem is FeedActionsItem && pkgItem.enabled -> {
                footerTitleView.visibility = View.GONE
                footerDescriptionView.text = context.getString(StringIds.feedActionsFooterDescription)
                footerDescriptionView.visibility = View.VISIBLE
                largeShareButton.visibility = View.GONE
                smallShareButton.visibility = View.VISIBLE
            }
            else -> {
                // Otherwise: large button only, with both texts hidden. Every branch sets all four
                // visibilities, so a recycled footer never keeps another state's layout.
                largeShareButton.visibility = View.VISIBLE
                smallShareButton.visibility = View.GONE
                footerTitleView.visibility = View.GONE
                footerDescriptionView.visibility = View.GONE
            }
        }
    }
}
