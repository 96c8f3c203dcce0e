/*
 * Renders one carousel tile (image, type label, title, byline, follower metric and a follow or
 * view button) for a RecyclerView. Factory.create inflates the compact or regular layout, then
 * bindFeedItem (for SectionItem wrappers) or bindSectionItem (for plain FeedItems that carry a
 * section) resolves a Section through the current user and hands everything to bindItem, which
 * fills the views. The holder keeps the bound FeedItem and its section type. A commentary observer
 * on that item refreshes the follower metric, and an attach-state listener removes the observer
 * while the view is detached and re-adds it on attach.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.flipboard.data.models.ValidImage
import app.startup.SectionActions
import app.startup.prefixWithColoredHash
import app.feed.item.Item2
import app.feed.item.SectionItem
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import java.util.Locale
import dk.StringFormatter
import util.RxUtils
import metrics.metricLabel

/**
 * compact picks the inflated layout and also stops applyLayoutRatio from resizing non-square
 * cards.
 */
class CarouselItemViewHolder(
    itemView: View,
    private val section: Section,
    private val compact: Boolean,
) : RecyclerView.ViewHolder(itemView) {
    private val carouselImage: FLMediaView = itemView.findViewById(R.id.franchise_carousel_item_tile_image)
    private val typeIndicatorImage: ImageView = itemView.findViewById<ImageView>(R.id.franchise_carousel_item_type_indicator_image)
    private val typeText: TextView = itemView.findViewById<TextView>(R.id.franchise_carousel_item_type)
    private val titleText: TextView = itemView.findViewById<TextView>(R.id.franchise_carousel_item_title)
    private val authorAvatar: FLMediaView = itemView.findViewById<FLMediaView>(R.id.franchise_carousel_item_author_avatar)
    private val authorByline: TextView = itemView.findViewById<TextView>(R.id.franchise_carousel_item_author_byline)
    private val metricText: TextView = itemView.findViewById<TextView>(R.id.franchise_carousel_item_metric_text)
    private val followButton: FollowButton = itemView.findViewById<FollowButton>(R.id.franchise_carousel_item_follow_button)
    private val viewButton: TextView = itemView.findViewById<TextView>(R.id.franchise_carousel_item_view_button)

    /**
     * The item currently bound, or null before the first bind, in which case the attach listener
     * does nothing.
     */
    private var feedItem: FeedItem? = null
    /**
     * Stored so that updateFollowerMetric, which the commentary observer also calls, knows the
     * type without it being passed in.
     */
    private var sectionType: String? = null

    init {
        // The callbacks read commentaryObserver only when they fire, after construction, so it is
        // already initialized even though it is declared below this init block.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                feedItem?.addObserver(commentaryObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                feedItem?.removeObserver(commentaryObserver)
            }
        })
    }

    /**
     * Shared binder behind both public bind methods. It swaps the observed item, sets layout and
     * click handlers, loads images and texts, and then chooses which action button is visible from
     * sectionType and carouselSection.
     */
    private fun bindItem(
        item: FeedItem,
        section: Section,
        title: String,
        carouselSection: Section?,
        sectionType: String?,
        viewClickListener: (() -> Unit)?,
        followerCommentaryText: String?,
        image: Image?,
        validImage: ValidImage?,
        cardSquare: Boolean,
        usageFrom: String?,
        onTileClick: () -> Unit
    ) {
        // Detaches the observer from the previously bound item, so that commentary changes on an
        // item this recycled holder no longer shows cannot overwrite the new item's metric.
        feedItem?.removeObserver(commentaryObserver)
        feedItem = item
        item.addObserver(commentaryObserver)
        this.sectionType = sectionType
        applyLayoutRatio(cardSquare)
        carouselImage.setOnClickListener { onTileClick() }
        // Clearing the listener keeps a recycled holder from firing the previous item's view
        // action.
        if (viewClickListener != null) {
            viewButton.setOnClickListener { viewClickListener() }
        } else {
            viewButton.setOnClickListener(null)
        }
        // A first value for the metric line. For bundles it is the article count, and
        // updateFollowerMetric below may replace it for other types.
        RxUtils.bindText(metricText, followerCommentaryText)
        // validImage takes precedence over image. When both are null, no load is requested.
        if (validImage != null) {
            ImageLoader.createRequestFactory(itemView.context).fromValidImage(validImage).intoMediaView(carouselImage)
        } else if (image != null) {
            ImageLoader.createRequestFactory(itemView.context).fromImage(image).intoMediaView(carouselImage)
        }
        sectionType?.let {
            RxUtils.bindText(typeText, getSectionTypeLabel(it))
            // The type indicator appears only for bundle and magazine types.
            typeIndicatorImage.visibility = if (it == "bundle" || it == "magazine") View.VISIBLE else View.GONE
        }
        title.let {
            // Only topic titles get the coloured hash prefix.
            RxUtils.bindText(titleText, if (sectionType == "topic") it.prefixWithColoredHash() else it)
        }
        updateFollowerMetric(item)
        val authorImage = item.authorImage
        if (authorImage != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(itemView.context).fromImage(authorImage).intoMediaView(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
        val authorNameText = item.authorDisplayName?.let {
            StringFormatter.format(itemView.context.getString(R.string.byline_author_format), it)
        }
        // Profiles show their description as the byline. Other types show the author name in the
        // byline format, or null when the item has no author name.
        val byline = if (sectionType == "profile") item.description else authorNameText
        RxUtils.bindText(authorByline, byline)
        // Bundles get only the view button. Other types show the follow button only when a
        // carousel section was resolved. setFeedId uses the host section's id, not the carousel
        // section's.
        if (sectionType != "bundle") {
            viewButton.visibility = View.GONE
            if (carouselSection != null) {
                followButton.visibility = View.VISIBLE
                usageFrom?.let { followButton.from = it }
                followButton.setFeedId(section.remoteId)
                followButton.setSection(carouselSection)
                followButton.setFollowingButtonCentered(true)
            } else {
                followButton.visibility = View.GONE
            }
        } else {
            followButton.visibility = View.GONE
            viewButton.visibility = View.VISIBLE
        }
    }

    /**
     * Forwards commentary changes on the bound item to the metric refresh.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            notifyCommentaryChanged(item)
        }
    }

    private fun notifyCommentaryChanged(item: FeedItem) {
        updateFollowerMetric(item)
    }

    /**
     * Square cards get the square width and a 1:1 image. Other non-compact cards get the regular
     * width and a 4:5 image. Compact non-square cards keep the widths from their layout.
     */
    private fun applyLayoutRatio(cardSquare: Boolean) {
        val cardParams = itemView.layoutParams
        if (cardSquare) {
            cardParams.width = itemView.context.resources.getDimensionPixelSize(R.dimen.carousel_item_width_square)
            val imageParams = carouselImage.layoutParams as ConstraintLayout.LayoutParams
            imageParams.dimensionRatio = "1:1"
        } else if (!compact) {
            cardParams.width = itemView.context.resources.getDimensionPixelSize(R.dimen.carousel_item_width)
            val imageParams = carouselImage.layoutParams as ConstraintLayout.LayoutParams
            imageParams.dimensionRatio = "4:5"
        }
    }

    // Shows the follower count for non-bundle sections.
    private fun updateFollowerMetric(item: FeedItem) {
        val commentary = item.commentary
        val metrics = item.profileMetrics
        // Nothing is bound when the type is null or "bundle", or when there are no metrics.
        // Otherwise the first metric of type "follower" is used. For example, metrics [views,
        // follower] label the follower entry, and a list with no follower entry binds null.
        if (sectionType !in listOf(null, "bundle") && metrics != null) {
            val followerLabel = metrics
                .firstOrNull { it.type == "follower" }
                ?.let { metricLabel(it) }
            RxUtils.bindText(metricText, followerLabel)
        }
    }

    /**
     * Maps the four known section types to their string resources and returns null for any other
     * type.
     */
    private fun getSectionTypeLabel(sectionType: String?): CharSequence? {
        return when (sectionType) {
            "bundle" -> R.string.carousel_item_type_bundle
            "profile" -> R.string.carousel_item_type_profile
            "magazine" -> R.string.carousel_item_type_magazine
            "topic" -> R.string.carousel_item_type_topic
            else -> null
        }?.let { itemView.context.getText(it) }
    }

    companion object Factory {
        /**
         * The view is inflated with the parent for layout params but not attached to it, as
         * RecyclerView requires.
         */
        fun create(section: Section, parent: ViewGroup, compact: Boolean = false): CarouselItemViewHolder {
            val context = parent.context
            val layoutId = if (compact) R.layout.franchise_carousel_item_compact else R.layout.franchise_carousel_item
            val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
            return CarouselItemViewHolder(view, section, compact)
        }
    }

    /**
     * Only SectionItem instances are bound. For any other Item2 the holder keeps its previous
     * content. imageAttribution serves as the section type here.
     */
    fun bindFeedItem(item: Item2<FeedItem>, actionHandler: SectionActions, cardSquare: Boolean, usageFrom: String) {
        if (item is SectionItem<*>) {
            val currentUser = FlipboardManager.instance.currentUser
            @Suppress("UNCHECKED_CAST")
            val sectionItem = item as SectionItem<FeedItem>
            val carouselSection = currentUser.getOrCreateSectionFromParts(
                sectionItem.sectionLink.remoteId,
                sectionItem.imageAttribution,
                sectionItem.title,
                sectionItem.description,
                sectionItem.image?.url,
                false
            )
            val bundleSection = item.body.section
            // Example: imageAttribution "bundle", itemCount 8 and an "Articles" string give "8
            // articles". Every other case passes null.
            val followerCommentaryText = if (sectionItem.imageAttribution == "bundle" && bundleSection != null) {
                StringFormatter.format(
                    "%s %s",
                    bundleSection.itemCount,
                    itemView.context.getString(R.string.articles).lowercase(Locale.getDefault())
                )
            } else {
                null
            }

            // Here the image comes only from the ValidImage. The view button opens the section
            // link, and a tile tap opens the feed item.
            bindItem(
                item.body,
                section,
                sectionItem.title,
                carouselSection,
                sectionType = sectionItem.imageAttribution,
                viewClickListener = { actionHandler.openSectionLink(sectionItem.sectionLink) },
                followerCommentaryText = followerCommentaryText,
                image = null,
                validImage = sectionItem.image,
                cardSquare = cardSquare,
                usageFrom = usageFrom,
                onTileClick = { actionHandler.openFeedItem(item, itemView, usageFrom) }
            )
        }
    }

    fun bindSectionItem(sectionItem: FeedItem, sectionType: String?, cardSquare: Boolean) {
        // Both the item's section and its remoteid must be present to resolve a carousel section.
        val remoteId = sectionItem.section?.remoteid
        val carouselSection = if (sectionItem.section == null || remoteId == null) {
            null
        } else {
            val currentUser = FlipboardManager.instance.currentUser
            currentUser.getOrCreateSectionFromParts(
                remoteId,
                sectionItem.feedType,
                sectionItem.title,
                sectionItem.service,
                sectionItem.imageUrl,
                false
            )
        }

        // Without a carousel section nothing is bound, so the holder keeps whatever it showed
        // before.
        if (carouselSection != null) {
            bindItem(
                sectionItem,
                section,
                sectionItem.title.orEmpty(),
                carouselSection,
                sectionType,
                viewClickListener = null,
                followerCommentaryText = null,
                image = sectionItem.section?.image,
                validImage = null,
                cardSquare = cardSquare,
                usageFrom = "pagebox",
                onTileClick = {
                    SectionLauncher.fromSection(carouselSection).start(itemView.context, "pagebox")
                }
            )
        }
    }
}
