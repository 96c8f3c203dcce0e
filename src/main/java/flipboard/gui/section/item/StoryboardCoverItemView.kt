/*
 * Fills a storyboard cover card inflated from a layout: cover image, title, publisher with an
 * optional verified icon, and a type label. bind also wires three click handlers. Publisher and
 * curated-by clicks launch the author section link built from the item. The overflow button opens
 * article info for the item anchored to this view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.flipboard.data.models.ValidSectionLink

import util.setTextOrHide

import flipboard.gui.FLMediaView
import flipboard.gui.section.AnchoredSectionView
import flipboard.gui.section.SectionActionRouter
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

import app.startup.AuthorSectionLinkFactory
import util.findActivity

import resources.R

class StoryboardCoverItemView(context: Context) : ConstraintLayout(context), CarouselPage {

    // Inflate before the views below are looked up.
    init {
        LayoutInflater.from(context).inflate(R.layout.section_page_item_storyboard_cover, this)
    }

    /**
     * Kotlin runs initializers and init blocks in declaration order. Moving these lookups above
     * the init block would make findViewById return null and fail the non-null assignments.
     */
    private val coverImage: FLMediaView = findViewById(R.id.cover_image)
    private val titleView: TextView = findViewById(R.id.title)
    private val curatedByView: TextView = findViewById(R.id.curated_by)
    private val publisherView: TextView = findViewById(R.id.publisher)
    private val overflowView: View = findViewById(R.id.btn_overflow)
    private val headerDetailContainer: View = findViewById(R.id.header_detail_container)
    /**
     * Looked up within the header container rather than the whole layout.
     */
    private val carouselItemTypeView: TextView = headerDetailContainer.findViewById(R.id.carousel_item_type)
    /**
     * Set only after bind passes its null checks, so getItem before that throws.
     */
    private lateinit var feedItem: FeedItem

    fun isSwipeEnabled(position: Int): Boolean = false

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        // A null section or item leaves previously bound content and listeners unchanged.
        if (section == null) return
        if (item == null) return
        feedItem = item

        // The cover uses the tile image of the item's section. GONE removes its space when there
        // is none.
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            coverImage.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(context).fromImage(tileImage).intoMediaView(coverImage)
        } else {
            coverImage.visibility = View.GONE
        }
        titleView.text = item.title

        // May be null. In that case the publisher and curated-by clicks do nothing.
        val publisherAuthorSectionLink: ValidSectionLink? =
            AuthorSectionLinkFactory.toAuthorSectionLink(item)

        // A resource id of 0 means no drawable, so rebinding an unverified item clears an earlier
        // icon.
        val verifiedDrawableResId: Int = if (item.verifiedType != null) {
            R.drawable.verified_icon
        } else {
            0
        }

        // The icon goes in the end position, which follows layout direction.
        publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedDrawableResId, 0)
        publisherView.setTextOrHide(item.authorDisplayName)

        carouselItemTypeView.setTextOrHide(context.getText(R.string.storyboard_cover_indicator))

        // Both the publisher and curated-by views launch the same link with the "sectionLink"
        // source.
        publisherView.setOnClickListener { view ->
            publisherAuthorSectionLink?.let {
                SectionLauncher.Factory.create(it).start(context, "sectionLink")
            }
        }
        curatedByView.setOnClickListener { view ->
            publisherAuthorSectionLink?.let {
                SectionLauncher.Factory.create(it).start(context, "sectionLink")
            }
        }

        // Opens article info for this item, anchored to this view and marked collapsed, selected
        // and enabled, with "layout" as the navigation source.
        overflowView.setOnClickListener { view ->
            SectionActionRouter.handleArticleInfo(
                SectionNavigation(
                    findActivity(),
                    section,
                    "layout"
                ),
                AnchoredSectionView.AnchoredFeedItemView(
                    item,
                    getView(),
                    collapsed = true,
                    selected = true,
                    enabled = true
                ),
            )
        }
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): StoryboardCoverItemView = this

    fun isOverlayVisible(): Boolean = false
}
