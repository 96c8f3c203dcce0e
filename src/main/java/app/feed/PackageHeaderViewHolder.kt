/*
 * Binds a package header item into the header layout: hero image with attribution, title, author
 * row with avatar and verified icon, follow button, linkified subtitle and corner brackets. Every
 * child view is looked up once at construction. Each bind call then resets the visibility of every
 * optional view, so a recycled holder keeps nothing from its previous item. bind also stores the
 * header item, which the author-row click listener reads later, so bind must run before any click
 * on that row.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.startup.SectionActions


import com.flipboard.data.models.ValidImage
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import res.AttrIds
import res.ColorIds
import res.DimenRes
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import util.RxUtils

class PackageHeaderViewHolder(parent: ViewGroup,
                              /** Used to open links in the package header.  */
                              private val actionHandler: SectionActions) : BaseItemViewHolder(itemView = LayoutInflater.from(parent.context).inflate(LayoutIds.package_header, parent, false)),
        ActivePageRecyclerViewWrapper.ActivePageItem {
    private val headerImageContainer: View = itemView.findViewById(ViewIds.package_header_image_container)
    private val headerImage: FLMediaView = itemView.findViewById(ViewIds.package_header_image)
    private val headerImageAttribution: TextView = itemView.findViewById(ViewIds.package_header_image_attribution)
    private val headerTitle: TextView = itemView.findViewById(ViewIds.package_header_title)
    private val authorContainer: View = itemView.findViewById(ViewIds.package_header_author_container)
    private val authorAvatar: FLMediaView = itemView.findViewById(ViewIds.package_header_author_avatar)
    private val authorName: TextView = itemView.findViewById(ViewIds.package_header_author_name)
    private val timestamp: TextView = itemView.findViewById(ViewIds.package_header_timestamp)
    private val followButton: FollowButton = itemView.findViewById(ViewIds.package_header_follow_button)
    private val subtitle: TextView = itemView.findViewById(ViewIds.package_header_subtitle)
    private val topLeftBracket: View = itemView.findViewById(ViewIds.package_header_top_left_bracket)
    private val bottomRightBracket: View = itemView.findViewById(ViewIds.package_header_bottom_right_bracket)
    /**
     * Set by bind and read by onAuthorClicked; reading a lateinit property before it is assigned
     * throws.
     */
    private lateinit var packageHeader: FeedHeaderItem

    init {
        // Registered once per holder; because it reads packageHeader at click time, it always acts
        // on the most recently bound header.
        authorContainer.setOnClickListener(::onAuthorClicked)
    }

    private fun onAuthorClicked(view: View) {
        // Uses the header's own link rather than the cover item's authorSectionLink used for the
        // follow button; a null link makes the click a no-op.
        val authorSectionLink = packageHeader.link
        if (authorSectionLink != null) {
            actionHandler.openSectionLink(authorSectionLink, "package_author")
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException for any other PackageItem type, so only header items
        // may be routed to this holder.
        this.packageHeader = packageItem as FeedHeaderItem
        val context = itemView.context

        // Top hero image
        if (packageHeader.image == null) {
            headerImageContainer.visibility = View.GONE
            headerImageAttribution.visibility = View.GONE
        } else {
            headerImageContainer.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(context).fromValidImage(packageHeader.image).intoMediaView(headerImage)
            // Made visible first so that the margin check below sees whatever visibility
            // setTextOrHide leaves after it runs.
            headerImageAttribution.visibility = View.VISIBLE
            // A null imageUrl yields null attribution text; otherwise the URL is passed as the
            // argument of the ia format string.
            val imageAttribution = packageHeader.imageUrl?.let { context.getString(StringIds.ia, it) }
            RxUtils.setTextOrHide(headerImageAttribution, imageAttribution)
            // no bottom margin on the hero image while the attribution is shown below it
            val hiLayoutParams = (headerImageContainer.layoutParams as ViewGroup.MarginLayoutParams)
            // For example, with the attribution showing the margin is 0; otherwise it is the
            // package_header_image_bottom_margin dimension in pixels.
            hiLayoutParams.bottomMargin =
                if (headerImageAttribution.visibility == View.VISIBLE) {
                    0
                } else {
                    context.resources.getDimensionPixelSize(DimenRes.package_header_image_bottom_margin)
                }
            // Reassigning the same params object makes the view pick up the changed margin.
            headerImageContainer.layoutParams = hiLayoutParams
        }
        headerTitle.text = packageHeader.caption

        // Author date row
        val authorImage: ValidImage? = packageHeader.backgroundImage
        // The avatar comes from the header's backgroundImage; with none, the avatar is hidden
        // instead of keeping a previous item's image.
        when (authorImage) {
            null -> authorAvatar.visibility = View.GONE
            else -> {
                authorAvatar.visibility = View.VISIBLE
                ImageLoader.createRequestFactory(context)
                    .resizeToOriginal()
                    .placeholderResId(DrawableIds.image_placeholder)
                    .fromValidImage(authorImage)
                    .intoMediaView(authorAvatar)
            }
        }
        val coverItem: FeedItem = packageHeader.coverItem.feedItem
        // 0 passed for the end drawable clears any verified icon left by an earlier bind when this
        // cover item has no verifiedType.
        val drawable = coverItem.verifiedType?.let { DrawableIds.ic_verified } ?: 0
        authorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
            drawable, 0)
        val authorNameText = formatByline(feedItem = coverItem,
            context = context,
            authorTextColor = RxUtils.getAttrColor(context, AttrIds.textPrimary),
            authorFont = FlipboardManager.peekInstance().mediumTypeface,
            singleSize = null)
        RxUtils.setTextOrHide(authorName, authorNameText)
        // The timestamp is hidden on every bind.
        timestamp.visibility = View.GONE
        val authorSectionLink = coverItem.authorSectionLink
        // Resolves the author link to a section known to the current user by remoteid; null when
        // the link is absent or no match is found.
        val authorSection = authorSectionLink?.let {
            FlipboardManager.peekInstance().currentUser.findSection(authorSectionLink.remoteid)
        }

        // Configure the FollowButton
        if (packageHeader.hasAuthor && (authorSection != null) && ! authorSection.isFollowed) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(authorSection)
            followButton.setFeedId(section.remoteId)
        } else {
            followButton.visibility = View.GONE
        }

        // Source attribution
        val attribution = packageHeader.kicker
        // A null kicker gives null text; otherwise the linkified text routes each tapped link to
        // openSectionLink.
        val linkedAttribution = attribution?.let {
            formatAndLinkifyText(text = it,
                boldColor = RxUtils.getColor(context, ColorIds.text_bold),
                clickHandler = { linkResult -> actionHandler.openSectionLink(linkResult) })
        }
        RxUtils.setTextOrHide(subtitle, linkedAttribution)
        // Both brackets are visible exactly when the header is not verified, and gone when it is.
        val showAuthor = ! packageHeader.isVerified
        topLeftBracket.visibility = if (showAuthor) {
            View.VISIBLE
        } else {
            View.GONE
        }
        bottomRightBracket.visibility = if (showAuthor) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}
