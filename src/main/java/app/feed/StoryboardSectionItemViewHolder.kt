/*
 * Binds storyboard package items and native storyboard ads into one card layout. `bind` first
 * picks the feed item to show and whether it came from a section, and stores both in fields that
 * the item click later reads. It then colors the card from the tile image and fills in title,
 * description, avatar, publisher row, social bar and sponsor header. Views are shown, hidden or
 * cleared on every bind, so values from an earlier item are replaced.
 */
package app.feed

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import app.util.bindTextToView
import util.getColorCompat
import app.util.isDarkMode
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.R
import app.startup.AuthorSectionLinkFactory
import app.startup.SectionActions

/**
 * View holder for [StoryboardItemPackage]
 */
class StoryboardSectionItemViewHolder(
        parent: ViewGroup,
        section: Section,
        private val actionHandler: SectionActions
) : BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.storyboard_section_item, parent, false)) {

    private lateinit var contentItem: FeedItem
    private var isFromSection: Boolean = false
    private val tileImageView: FLMediaView = itemView.findViewById(R.id.storyboard_section_item_background)
    private val titleView: TextView = itemView.findViewById(R.id.storyboard_section_item_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.storyboard_section_item_description)
    private val sponsorHeaderView: View = itemView.findViewById(R.id.storyboard_section_item_sponsored_by_chrome)
    private val sponsorBrandNameView: TextView = sponsorHeaderView.findViewById(R.id.sponsored_by_brand_name)
    private val sponsorImageView: ImageView = sponsorHeaderView.findViewById(R.id.sponsored_by_image)
    private val sponsorPresentedByView: TextView = sponsorHeaderView.findViewById(R.id.sponsored_by_presentation)
    private val sponsorOpenView: View = sponsorHeaderView.findViewById(R.id.sponsored_by_open)
    private val typeIndicatorContainer: View = itemView.findViewById(R.id.storyboard_section_item_franchise_chrome)
    private val franchiseTypeView: TextView = typeIndicatorContainer.findViewById(R.id.assets_indicator_type)
    private val publisherDetailContainer: View = itemView.findViewById(R.id.storyboard_section_item_publisher_chrome)
    private val publisherAvatarView: FLMediaView = publisherDetailContainer.findViewById(R.id.feed_item_publisher_avatar)
    private val curatedByView: TextView = publisherDetailContainer.findViewById(R.id.feed_item_publisher_curated_by)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(R.id.feed_item_publisher_curator_name)
    private val socialBar = FeedItemActionBarHolder(itemView, actionHandler, true, true)
    private val contentBackgroundView: View = itemView.findViewById(R.id.storyboard_section_item_content)
    private val attributionBar: ItemAttributionView

    init {
        attributionBar = ItemAttributionView(section, itemView, actionHandler, true, true)
        // The listener reads `contentItem`, which is lateinit, so `bind` must run before the card
        // can be clicked.
        itemView.setOnClickListener { onItemClick(this, it) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val context = itemView.context
        val image: Image?
        if (packageItem is StoryboardItemPackage) {
            contentItem = packageItem.displayItem
            // Taken from `isChecked` and later passed to `toValidItem` when the card is opened.
            isFromSection = packageItem.isChecked
            image = packageItem.tileImage
        }
        else if (packageItem is NativeStoryboardAdItem) {
            contentItem = packageItem.feedItem
            isFromSection = false
            image = packageItem.image
        }
        else {
            // Only the two package types above are accepted; any other type fails fast.
            throw IllegalStateException("Invalid package type passed to StoryboardSectionItemViewHolder")
        }
        bindTileColors(contentItem, context)
        titleView.text = contentItem.title
        val captionText = contentItem.captionText
        // A non-blank caption hides the description; a null or blank caption lets the description
        // be bound.
        if (captionText?.isNotBlank() == true) {
            descriptionView.visibility = View.GONE
        }
        else {
            descriptionView.bindTextToView(contentItem.description)
        }
        bindAuthorAvatar(contentItem, context)
        bindPublisherDetail(contentItem)
        socialBar.bindItem(contentItem)
        // The type label is the same fixed string for every item.
        franchiseTypeView.bindTextToView(context.getText(R.string.storyboard_type_label))
        val link = AuthorSectionLinkFactory.toAuthorSectionLink(contentItem)
        // The link may be null, which `onSectionLinkClick` ignores.
        publisherDetailContainer.setOnClickListener { onSectionLinkClick(link, this, it) }
        if (contentItem.isSponsoredByBrand) {
            sponsorBrandNameView.bindTextToView(contentItem.sponsoredBy)
            sponsorPresentedByView.bindTextToView(context.getText(R.string.sponsored_by_presented_by))
            bindSponsorLogo(image, contentItem)
            val sponsorUrl = contentItem.sponsorUrl
            // The open indicator and header click exist only for a non-blank sponsor URL.
            // Otherwise the listener from a previous bind is removed and the header is made
            // non-clickable.
            if (sponsorUrl != null && !sponsorUrl.isBlank()) {
                sponsorOpenView.visibility = View.VISIBLE
                sponsorHeaderView.setOnClickListener { onSponsorClick(this, sponsorUrl, it) }
            }
            else {
                sponsorOpenView.visibility = View.GONE
                sponsorHeaderView.setOnClickListener(null)
                sponsorHeaderView.isClickable = false
            }
            sponsorHeaderView.visibility = View.VISIBLE
            // The attribution bar is told whether the sponsor header is showing.
            attributionBar.bind(contentItem, true)
        }
        else {
            sponsorHeaderView.visibility = View.GONE
            attributionBar.bind(contentItem, false)
        }
    }

    private fun bindSponsorLogo(image: Image?, item: FeedItem) {
        val context = itemView.context
        // The light-mode logo is used only when no image is passed and the app is not in dark
        // mode. A passed image or dark mode selects the dark-mode logo, so a tile-backed ad uses
        // it even in light mode.
        val url = if (image == null && !isDarkMode(context)) {
            item.sponsoredItemLogoImageUrlLightMode?.toString()
        }
        else {
            item.sponsoredItemLogoImageUrlDarkMode?.toString()
        }
        // A missing URL hides the logo view rather than leaving an earlier logo in place.
        if (url != null) {
            sponsorImageView.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(context)
                    .fromUrl(url)
                    .centerCrop()
                    .into(sponsorImageView)
        }
        else {
            sponsorImageView.visibility = View.GONE
        }
    }

    private fun bindAuthorAvatar(item: FeedItem, context: Context) {
        val authorImage = item.authorImage
        if (authorImage == null) {
            publisherAvatarView.visibility = View.GONE
        }
        else {
            publisherAvatarView.visibility = View.VISIBLE
            // The placeholder shows until the avatar image loads.
            ImageLoader.createRequestFactory(context).placeholderResId(R.drawable.avatar_placeholder).fromImage(authorImage).intoMediaView(publisherAvatarView)
        }
    }

    private fun bindPublisherDetail(item: FeedItem) {
        val authorDisplayName = item.authorDisplayName
        // Null or blank author names hide the whole publisher row.
        if (authorDisplayName.isNullOrBlank()) {
            publisherDetailContainer.visibility = View.GONE
        }
        else {
            publisherDetailContainer.visibility = View.VISIBLE
            // A non-null `verifiedType` adds the badge as an end drawable, and 0 clears a badge
            // left from an earlier bind.
            curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (item.verifiedType != null) R.drawable.verified_badge else 0, 0)
            curatorNameView.bindTextToView(authorDisplayName)
        }
    }

    private fun bindTileColors(item: FeedItem, context: Context) {
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            ImageLoader.createRequestFactory(context).fromImage(tileImage).intoMediaView(tileImageView)
        }
        else {
            // Clearing the view keeps a previous item's tile from showing when this item has none.
            tileImageView.clearImage()
        }

        // The first dominant color of the tile is used unless there is none or the render hints
        // prefer a neutral background. With colors [X, Y] and no neutral hint, color is X, the
        // text turns white and the background becomes X. With the hint, color is null, giving
        // black_90 text on theme_white.
        val color = if (tileImage?.dominantColors?.firstOrNull() == null || item.getItemRenderHints()?.prefersNeutralBackgroundColor == true) {
            null
        }
        else {
            tileImage.dominantColors?.firstOrNull()
        }

        val textColor = if (color != null) {
            Color.WHITE
        }
        else {
            getColorCompat(context, R.color.black_90)
        }

        curatedByView.setTextColor(textColor)
        sponsorPresentedByView.setTextColor(textColor)
        curatorNameView.setTextColor(textColor)
        descriptionView.setTextColor(textColor)
        sponsorBrandNameView.setTextColor(textColor)
        // The open indicator is tinted white on a colored tile so it contrasts with the dominant
        // color.
        sponsorOpenView.backgroundTintList = ColorStateList.valueOf(
                if (color != null) {
                    Color.WHITE
                }
                else {
                    getColorCompat(context, R.color.dark_controlColorActivated)
                }
        )

        // The same color fills both the content area and the sponsor header, so they read as one
        // surface.
        val backgroundColor = color ?: getColorCompat(context, R.color.theme_white)
        contentBackgroundView.setBackgroundColor(backgroundColor)
        sponsorHeaderView.setBackgroundColor(backgroundColor)
    }

    /**
     * Opens the sponsor URL through the action handler; the clicked view is not used.
     */
    private fun onSponsorClick(holder: StoryboardSectionItemViewHolder, s: String, view: View) {
        holder.actionHandler.openUrl(s)
    }

    private fun onSectionLinkClick(link: ValidSectionLink?, holder: StoryboardSectionItemViewHolder, view: View) {
        if (link != null) {
            // The "sectionLink" string is passed as the second argument to the action handler.
            holder.actionHandler.openSectionLink(link, "sectionLink")
        }
    }

    private fun onItemClick(holder: StoryboardSectionItemViewHolder, view: View) {
        // If `toValidItem` returns null, the click does nothing.
        contentItem.toValidItem(isFromSection)?.let { actionHandler.openFeedItem(it, itemView, "layout") }
    }
}
