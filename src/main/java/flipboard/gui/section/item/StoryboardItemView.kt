/*
 * Renders one storyboard card in a section feed and keeps it current while it is on screen. bind
 * fills the tile image, title, description, author row, header label, pinned tag and an optional
 * brand-sponsor header, mostly from the item the bound item refers to. setupTileImage picks a tint
 * from the section tile image, and that tint drives the backgrounds, the action bar inversion and
 * the text colors. Taps on the author row or the sponsor header navigate away. Page visibility
 * triggers ad impression tracking, and attaching to a window starts listening for pinned-state
 * changes.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.tag.PinnedItemTag
import core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import ek.PageLifecycle
import util.RxUtils
import app.startup.AuthorSectionLinkFactory
import app.startup.IntentNavigator
import util.findActivity

class StoryboardItemView(context: Context) : ConstraintLayout(context), ItemSocialBar, PageLifecycle {

    /**
     * The item exactly as passed to bind; pinned state, the pin observation id and ad tracking
     * read this one, while contentItem is what gets displayed. Reading either before a bind with
     * non-null section and item throws.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Inflating with this as root attaches the layout to this view, so the lookups below find
     * their children; property initializers run in declaration order, so this must stay first.
     */
    private val itemLayout = LayoutInflater.from(context).inflate(R.layout.view_card_storyboard, this)
    private val image = findViewById<FLMediaView>(R.id.storyboard_item_image)
    private val title = findViewById<TextView>(R.id.storyboard_item_title)
    private val description = findViewById<TextView>(R.id.storyboard_item_description)
    private val pinnedTag = findViewById<PinnedItemTag>(R.id.storyboard_item_pinned_tag)
    /**
     * The sponsor views are looked up inside the sponsored header, and the author views inside the
     * publisher container, so they only resolve within those sub-layouts.
     */
    private val sponsoredHeader = itemLayout.findViewById<View>(R.id.sponsored_storyboard_header)
    private val sponsorBrandName = sponsoredHeader.findViewById<TextView>(R.id.sponsored_gateway_header_brand_name)
    private val sponsorImage = sponsoredHeader.findViewById<ImageView>(R.id.sponsored_gateway_header_image)
    private val sponsorPresentedBy = sponsoredHeader.findViewById<TextView>(R.id.sponsored_gateway_header_presented_by)
    private val openSponsorView = sponsoredHeader.findViewById<View>(R.id.sponsored_gateway_open_sponsor_view)
    private val headerDetailContainer = itemLayout.findViewById<View>(R.id.storyboard_item_header_detail_container)
    private val headerType = headerDetailContainer.findViewById<TextView>(R.id.franchise_carousel_item_type)
    private val publisherDetailContainer = itemLayout.findViewById<View>(R.id.storyboard_item_publisher_detail_container)
    private val authorAvatar = publisherDetailContainer.findViewById<FLMediaView>(R.id.storyboard_item_publisher_avatar)
    private val curatedBy = publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curated_by)
    private val curatorName = publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curator_name)
    private val contentBackground = findViewById<View>(R.id.storyboard_item_content_background)
    private val actionBar = findViewById<ItemActionBar>(R.id.storyboard_item_action_bar)

    private var section: Section? = null
    private lateinit var contentItem: FeedItem

    override fun getItem(): FeedItem = feedItem

    override fun getView(): StoryboardItemView = this

    override fun isExpandable(): Boolean = false

    /**
     * A null section returns before any state changes, while a null item still updates section but
     * leaves every view showing the previous item.
     */
    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null) {
            return
        }
        this.section = section
        if (item == null) {
            return
        }
        this.feedItem = item
        // For a wrapper item whose refersTo points at a story, the story supplies every displayed
        // field, but the pinned tag still follows the wrapper.
        contentItem = item.refersTo ?: item
        // True only for a sponsored storyboard with no brand sponsor, which switches the header
        // label from the by-Flipboard reason to the ad reason.
        val isSponsoredOnly = contentItem.isSponsoredStoryboard && !contentItem.isSponsoredByBrand
        val authorSectionLink = AuthorSectionLinkFactory.toAuthorSectionLink(contentItem)
        setupTileImage(contentItem)
        title.text = contentItem.title
        val captionText = contentItem.captionText
        // A non-blank caption always hides the description; otherwise the description view is
        // filled from the item's description or hidden.
        if (captionText != null && !captionText.isBlank()) {
            description.visibility = View.GONE
        } else {
            RxUtils.setTextOrGone(description, contentItem.description)
        }
        setupAuthorAvatar(contentItem)
        setupAuthorName(contentItem)
        actionBar.bind(section, contentItem, this)
        RxUtils.setTextOrGone(headerType, if (isSponsoredOnly) context.getText(R.string.reason_story_for_you_ad) else context.getText(
            R.string.reason_story_by_flipboard))
        setupAuthorDetailClickListener(authorSectionLink)
        pinnedTag.visibility = if (item.pinned) View.VISIBLE else View.GONE
        if (contentItem.isSponsoredByBrand) {
            sponsoredHeader.visibility = View.VISIBLE
            RxUtils.setTextOrGone(sponsorBrandName, contentItem.sponsoredBy)
            RxUtils.setTextOrGone(sponsorPresentedBy, context.getText(R.string.sponsor_presented_by))
            loadSponsorLogo()

            val sponsorUrl = contentItem.sponsorUrl
            // A blank or missing URL hides the open indicator and removes the click listener, so a
            // reused view does not keep the previous sponsor's click target.
            if (sponsorUrl != null && !sponsorUrl.isBlank()) {
                openSponsorView.visibility = View.VISIBLE
                sponsoredHeader.setOnClickListener({ onSponsorClick(it) })
            } else {
                openSponsorView.visibility = View.GONE
                sponsoredHeader.setOnClickListener(null)
            }
        } else {
            sponsoredHeader.visibility = View.GONE
        }
    }

    /**
     * Changes the existing layout params object in place and always reports true.
     */
    override fun setImageTopMargin(topMargin: Int): Boolean {
        val imageLP = image.layoutParams as ViewGroup.MarginLayoutParams
        imageLP.topMargin = topMargin
        return true
    }

    /**
     * Only a visible page with a flint ad on the bound item reports an impression, so each call
     * with visible true tracks again. The return value just echoes visible.
     */
    override fun onPageVisibilityChanged(visible: Boolean): Boolean {
        val item = feedItem
        val baseAd = item.flintAd
        if (visible && baseAd != null) {
            AdManager.trackImpression(
                    item.impressionValue,
                    AdManager.AdEvent2.IMPRESSION,
                    baseAd.impression_tracking_urls,
                    false,
                    baseAd,
                    this)
        }
        return visible
    }

    private fun setupTileImage(item: FeedItem) {
        val image = item.section?.tileImage
        if (image != null) {
            this.image.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(context)
                    .fromImage(image)
                    .intoMediaView(this.image)
        } else {
            this.image.visibility = View.GONE
        }

        // The tint stays null when there is no tile image or when the render hints prefer a
        // neutral background. For example, a tile image with a color hint and no neutral
        // preference makes that hint the tint and inverts the action bar.
        var tintColor: Int? = null
        if (image != null) {
            tintColor = image.backgroundColorHint
            if (item.getItemRenderHints()?.prefersNeutralBackgroundColor == true) {
                tintColor = null
            }
        }
        actionBar.setInverted(tintColor != null)
        // Only the untinted case sets these text colors and the open-indicator tint, using theme
        // attributes.
        if (tintColor == null) {
            val color = RxUtils.getColor(context, R.attr.regular_white_high)
            curatedBy.setTextColor(color)
            sponsorPresentedBy.setTextColor(color)
            curatorName.setTextColor(color)
            description.setTextColor(color)
            sponsorBrandName.setTextColor(color)
            openSponsorView.backgroundTintList = ColorStateList.valueOf(RxUtils.getColor(context, R.attr.regular_ui_01))
        }
        // The content area and sponsor header share one color, the tint when present and otherwise
        // the theme background.
        contentBackground.setBackgroundColor(tintColor ?: RxUtils.getColor(context, R.attr.regular_background))
        sponsoredHeader.setBackgroundColor(tintColor ?: RxUtils.getColor(context, R.attr.regular_background))
    }

    private fun setupAuthorName(item: FeedItem) {
        // Resource id 0 means no end drawable, so the verified badge appears only when
        // verifiedType is set.
        val drawableId = if (item.verifiedType != null) R.drawable.verified_badge else 0
        curatorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableId, 0)
        RxUtils.setTextOrGone(curatorName, item.authorDisplayName)
    }

    private fun setupAuthorAvatar(item: FeedItem) {
        val authorImage = item.authorImage
        if (authorImage == null) {
            authorAvatar.visibility = View.GONE
        } else {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(context)
                    .circleCrop()
                    .placeholderResId(R.drawable.avatar_placeholder)
                    .fromImage(authorImage)
                    .intoMediaView(authorAvatar)
        }
    }

    private fun setupAuthorDetailClickListener(link: ValidSectionLink?) {
        // Each bind replaces the listener, so the link captured here is always the one from the
        // latest bind.
        publisherDetailContainer.setOnClickListener { onAuthorDetailClick(link, it) }
    }

    private fun onAuthorDetailClick(link: ValidSectionLink?, view: View) {
        // Items with no author section link accept the tap but do nothing.
        if (link != null) {
            val navigator = SectionLauncher.Factory.create(link)
            navigator.open(context, "sectionLink")
        }
    }

    private fun loadSponsorLogo() {
        val backgroundColorHint = contentItem.section?.tileImage?.backgroundColorHint
        // The light-mode logo is only used on an untinted background outside night mode
        val sponsoredItemLogoImageUrl = if (backgroundColorHint == null && !RxUtils.isNightMode(context)) {
            contentItem.sponsoredItemLogoImageUrlLightMode?.toString()
        } else {
            contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
        }
        // Without a URL for the chosen mode the logo view is hidden; the other mode's URL is not
        // used as a fallback.
        if (sponsoredItemLogoImageUrl != null) {
            sponsorImage.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(context)
                    .fromUrl(sponsoredItemLogoImageUrl)
                    .into(sponsorImage)
        } else {
            sponsorImage.visibility = View.GONE
        }

    }

    private fun onSponsorClick(view: View) {
        // With clickout set, the URL goes to an external ACTION_VIEW handler, started only if some
        // activity can resolve it; otherwise it opens inside the app.
        if (contentItem.sponsoredUrlClickout) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(contentItem.sponsorUrl)
            if (intent.resolveActivity(context.packageManager) != null) {
                this.findActivity().startActivity(intent)
            }
        } else {
            IntentNavigator.openUrlFragment(context, null, contentItem.sponsorUrl, "layout")
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val localSection = section
        // Observation starts only after a bind has set both the section and the item, so attaching
        // an unbound view does not touch the lateinit feedItem. The subscription then updates the
        // pinned tag whenever the section reports a change for this item id.
        if (localSection != null && this::feedItem.isInitialized) {
            localSection.observePinned(this, feedItem.id)
                    .subscribe { isPinned ->
                        pinnedTag.visibility = if (isPinned) View.VISIBLE else View.GONE
                    }
        }
    }
}
