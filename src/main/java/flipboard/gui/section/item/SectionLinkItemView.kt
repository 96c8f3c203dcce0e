/*
 * A carousel page that shows a link to a section: its tile image, title, optional byline and
 * description, a follow button, an action bar and a pinned tag. bind has to run before the view is
 * attached, because onAttachedToWindow reads the lateinit section and item that bind sets.
 * onFinishInflate sets the follow button's source and hides the button for read-only users. bind
 * then points the button at a section built from the item's detail section link. The pinned tag is
 * first set from feedItem.pinned and is then updated by the subscription made on attach.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.flipboard.ui.core.tag.PinnedItemTag
import dk.StringFormatter
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import res.DimenRes
import res.StringIds
import res.ViewIds

class SectionLinkItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : FrameLayout(context, attrs), CarouselPage {
    /**
     * Holds bind's fullSection argument, not its nullable section parameter, and is used to
     * observe pinned state.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem

    private val image: FLMediaView by bindView(ViewIds.section_link_image)
    private val name: FLTextView by bindView(ViewIds.section_link_name)
    private val author: FLTextView by bindView(ViewIds.section_link_author)
    private val description: FLTextView by bindView(ViewIds.section_link_description)
    private val followButton: FollowButton by bindView(ViewIds.follow_button)
    private val itemActionBar: ItemActionBar by bindView(ViewIds.item_action_bar)
    private val contentContainer: ViewGroup by bindView(ViewIds.section_link_content_container)
    private val pinnedTagView: PinnedItemTag by bindView(ViewIds.section_link_pinned_tag)

    /**
     * Replaces all padding with the given top offset, dropping any padding that setIsFullBleed
     * applied, and reports the offset as handled.
     */
    override fun setTopOffset(i: Int): Boolean {
        contentContainer.setPadding(0, i, 0, 0)
        return true
    }

    override fun bind(section: Section?, fullSection: Section, feedItem: FeedItem) {
        this.section = fullSection
        item = feedItem
        val requestFactory = ImageLoader.createRequestFactory(context!!)
        requestFactory.fromImage(feedItem.section?.tileImage).intoMediaView(image)
        name.text = feedItem.title
        // Without an author name the byline is GONE, so no empty row takes up space.
        if (feedItem.authorDisplayName != null) {
            val resources = resources
            author.text = StringFormatter.format(resources.getString(StringIds.author_byline_format), feedItem.authorDisplayName)
            author.setVisibility(View.VISIBLE)
        } else {
            author.setVisibility(View.GONE)
        }
        val detailSectionLink = feedItem.detailSectionLink
        val description = feedItem.section?.description
        // The description row is shown only when the item's section has a description.
        if (description != null) {
            this.description.text = description
            this.description.setVisibility(View.VISIBLE)
        } else {
            this.description.setVisibility(View.GONE)
        }
        followButton.setFollowingButtonCentered(true)
        followButton.setInverted(true)

        // The current user supplies a Section for the detail link, creating one if needed, and the
        // follow button acts on that Section.
        val toFollow = FlipboardManager.instance.currentUser.getOrCreateSectionFromFeedLink(detailSectionLink)

        val flintAd = feedItem.flintAd
        // Ad metrics are attached only when the item has an ad, but the button's ad field below is
        // set either way and becomes null when there is none.
        if (flintAd != null) {
            toFollow.setAdMetrics(flintAd.metricValues)
        }
        followButton.setSection(toFollow)
        followButton.ad = flintAd
        // The follow action is tied to the feed being viewed, fullSection, and not to the linked
        // section.
        followButton.setFeedId(fullSection.remoteId)
        itemActionBar.bind(fullSection, feedItem, this)
        itemActionBar.setInverted(true)
        // This is only the starting state; the observePinned subscription in onAttachedToWindow
        // keeps it current.
        pinnedTagView.setVisibility(if (feedItem.pinned) View.VISIBLE else View.GONE)
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): View {
        return this
    }

    fun isFullBleedCapable(): Boolean {
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribes again on each attach. If bind has not run, reading the lateinit section
        // throws UninitializedPropertyAccessException.
        section.observePinned(this, item.id).subscribe { pinned -> pinnedTagView.setVisibility(if (pinned) View.VISIBLE else View.GONE) }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.from = "section_item"
        // The read-only check runs once, at inflation, so a later change in the user's status does
        // not show or hide the button.
        followButton.setVisibility(if (FlipboardManager.instance.currentUser.isReadOnly()) View.GONE else View.VISIBLE)
    }

    /**
     * Sets top padding to full_bleed_top_padding only for full bleed on a non-tablet, and to 0
     * otherwise. Whichever of this and setTopOffset runs last decides the padding.
     */
    fun setIsFullBleed(fullBleed: Boolean) {
        val bottom = if (fullBleed && FlipboardManager.instance.isNotTablet()) {
            resources.getDimensionPixelSize(DimenRes.full_bleed_top_padding)
        } else {
            0
        }
        contentContainer.setPadding(0, bottom, 0, 0)
    }
}
