/*
 * Binds a franchise card that shows one gateway item. The layout is inflated once and its views
 * are cached as fields. On each bind the holder fills the tile image, header, title, type label,
 * description and author row, choosing what to show from the item's imageAttribution value. For
 * section items, bind first makes the shared views visible again and then lets each mode hide what
 * it does not use. Taps on the tile go to the section action handler.
 */
package app.feed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.feed.item.Item2
import app.feed.item.SectionItem
import res.LayoutIds
import res.StringIds
import res.ViewIds
import app.startup.SectionActions
import app.startup.prefixWithColoredHash
import util.RxUtils
import dk.StringFormatter
import com.flipboard.data.models.ValidImage
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

class GatewayItemViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.franchise_item_single, parent, false)) {

    private val tileImage: FLMediaView = itemView.findViewById(ViewIds.single_gateway_item_tile_image)
    private val typeIndicator: ImageView = itemView.findViewById(ViewIds.item_type_indicator_image)
    private val headerText: TextView = itemView.findViewById(ViewIds.single_gateway_item_header)
    private val typeLabel: TextView = itemView.findViewById(ViewIds.franchise_carousel_item_type)
    private val titleText: TextView = itemView.findViewById(ViewIds.single_gateway_item_title)
    private val descriptionText: TextView = itemView.findViewById(ViewIds.single_gateway_item_description)
    private val authorContainer: LinearLayout = itemView.findViewById(ViewIds.item_author_detail_container)
    private val authorAvatar: FLMediaView = itemView.findViewById(ViewIds.carousel_item_author_avatar)
    private val authorByline: TextView = itemView.findViewById(ViewIds.carousel_item_author_byline)

    /**
     * Opens the item through the action handler, passing the whole card view and the "layout"
     * string rather than the tapped view.
     */
    private fun onItemClicked(item: Item2<FeedItem>, v: View) {
        actionHandler.openFeedItem(item, itemView, "layout")
    }

    /**
     * Loads the avatar when an image exists; otherwise hides it so a recycled holder does not keep
     * a previous author's picture.
     */
    private fun bindAvatar(authorImage: ValidImage?, context: Context) {
        if (authorImage != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(context).fromValidImage(authorImage).intoMediaView(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
    }

    /**
     * A null mode leaves the tile's current ratio as it is. Topic and profile tiles are square
     * (1:1). Every other non-null mode, e.g. "bundle", gets a 4:5 portrait ratio.
     */
    private fun applyAspectRatio(layoutMode: String?) {
        if (layoutMode == null) {
            return
        }

        // Changes the existing params in place; the cast throws if the tile's params are not
        // ConstraintLayout params.
        with(tileImage.layoutParams as ConstraintLayout.LayoutParams) {
            dimensionRatio = if (layoutMode == "topic" || layoutMode == "profile") {
                "1:1"
            } else {
                "4:5"
            }
        }
    }

    /**
     * Expects a FranchiseItem, and any other PackageItem makes the cast throw. Gateway items that
     * are not a SectionItem leave every view untouched.
     */
    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as FranchiseItem
        val item = packageItem.gatewayItem
        // The smart cast gives access to the image, body, author fields and imageAttribution used
        // below.
        if (item is SectionItem<*>) {
            val context = itemView.context
            ImageLoader.createRequestFactory(context).fromValidImage(item.image).intoMediaView(tileImage)
            tileImage.setOnClickListener { v -> onItemClicked(item, v) }
            RxUtils.setText(headerText, packageItem.franchiseTitle)

            val description = item.body.description
            val authorImage = item.authorImage
            // imageAttribution drives both the tile ratio and the branch below; for example,
            // "topic" gives a square tile with a hash-prefixed title.
            val layoutMode = item.imageAttribution

            applyAspectRatio(layoutMode)

            // These are reset before the branch because holders are recycled, and each mode below
            // only hides views, never re-shows them.
            typeIndicator.visibility = View.VISIBLE
            descriptionText.visibility = View.VISIBLE
            typeLabel.visibility = View.VISIBLE
            authorContainer.visibility = View.VISIBLE

            when (layoutMode) {
                // With no mode, only the tile and header are bound here; the title, label,
                // description and byline are not written.
                null -> {}
                "bundle" -> {
                    // The bundle and magazine branches bind the same fields and differ only in the
                    // label string.
                    RxUtils.setText(titleText, item.title)
                    RxUtils.setText(typeLabel, context.getText(StringIds.item_type_bundle))
                    RxUtils.setText(descriptionText, description)
                    bindAvatar(authorImage, context)

                    // Without an author name the whole author row is hidden, even if bindAvatar
                    // just made the avatar visible.
                    if (item.authorName != null) {
                        RxUtils.setText(authorByline, StringFormatter.format(itemView.context.getString(StringIds.author_byline_format), item.authorName))
                    } else {
                        authorContainer.visibility = View.GONE
                    }
                }
                "magazine" -> {
                    RxUtils.setText(titleText, item.title)
                    RxUtils.setText(typeLabel, context.getString(StringIds.item_type_magazine))
                    RxUtils.setText(descriptionText, description)
                    bindAvatar(authorImage, context)

                    if (item.authorName != null) {
                        RxUtils.setText(authorByline, StringFormatter.format(itemView.context.getString(StringIds.author_byline_format), item.authorName))
                    } else {
                        authorContainer.visibility = View.GONE
                    }
                }
                "profile" -> {
                    // Profiles hide the description view and put the item description into the
                    // byline slot instead.
                    typeIndicator.visibility = View.GONE
                    descriptionText.visibility = View.GONE

                    RxUtils.setText(titleText, item.title)
                    RxUtils.setText(typeLabel, context.getText(StringIds.item_type_profile))
                    bindAvatar(authorImage, context)
                    RxUtils.setText(authorByline, item.body.description)
                }
                "topic" -> {
                    // Topics show only the tile, the hash-prefixed title and the type label.
                    typeIndicator.visibility = View.GONE
                    authorContainer.visibility = View.GONE
                    descriptionText.visibility = View.GONE

                    // Unlike the other branches, the title is assigned directly rather than
                    // through RxUtils.setText.
                    titleText.text = item.title.prefixWithColoredHash()
                    RxUtils.setText(typeLabel, context.getString(StringIds.item_type_topic))
                }
                else -> {
                    // Any unrecognised mode is shown as a plain item with only the title and
                    // description; the label, indicator and author row are hidden.
                    typeIndicator.visibility = View.GONE
                    authorContainer.visibility = View.GONE
                    typeLabel.visibility = View.GONE

                    RxUtils.setText(titleText, item.title)
                    RxUtils.setText(descriptionText, description)
                }
            }
        }
    }
}
