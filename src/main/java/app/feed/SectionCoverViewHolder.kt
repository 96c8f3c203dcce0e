/*
 * Binds a carousel cover package into one inflated layout: a large main item and two small items,
 * taken from positions 0, 1 and 2 of the package's sorted items. The constructor works out the
 * section once (the override wins over the given section), styles the section actions button and
 * wires every click to the shared action handler. While the view is attached, it listens to the
 * dismiss stream and anchors a personalize tip on the actions button. bind must run before any
 * click on the main or small items, because the item fields are lateinit. bindDetail is shared by
 * the main and small holders to switch between the flagged detail and the paywall indicator.
 */
package app.feed

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.messaging.NoOpConsumer
import res.ColorRes2
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.Styles
import res.ViewIds
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import app.startup.SectionActions
import app.startup.UserCommsManager
import dk.StringUtils
import util.getColor
import util.observeOnMain
import util.setTextOrHide
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The constructor uses section and sectionOverride only to set up the actions button and the tip
 * subscription; they are not stored.
 */
internal class SectionCoverViewHolder(
    parent: ViewGroup,
    sectionOverride: Section?,
    section: Section,
    private val actionHandler: SectionActions) : BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.home_carousel_cover, parent, false)) {
    /**
     * Serves both as the section menu trigger and as the anchor view for the personalize tip.
     */
    private val actionsView: ImageView = itemView.findViewById(ViewIds.home_carousel_cover_section_actions)

    /**
     * Receives strings from the dismiss stream and reacts only to the exact key it checks; every
     * other value is ignored. It holds the holder so it can reach actionsView as the tip anchor.
     */
    private class PersonalizeTipConsumer(private val group: ViewGroup, private val holder: SectionCoverViewHolder, private val section: Section) : Consumer<String> {
        fun handleTip(it: String) {
            if (it == "topic_added_personalize_tip") {
                // The unchecked cast requires the group's context to resolve to a
                // FlipboardActivity.
                val context = StringUtils.getActivity(group.context) as FlipboardActivity
                UserCommsManager.showTopicAddedPersonalizeTip(context, holder.actionsView, section)
            }
        }

        // Delegates to handleTip so the instance can be passed directly to RxJava's subscribe as
        // the value consumer.
        override fun accept(t: String) = handleTip(t)
    }

    private val videoIcon: View = itemView.findViewById(ViewIds.home_carousel_cover_main_video_icon)

    private val playbackDuration: TextView = itemView.findViewById(ViewIds.home_carousel_cover_main_playback_duration)

    private val mainTitle: TextView = itemView.findViewById(ViewIds.home_carousel_cover_main_title)

    private val publisherAvatar: FLMediaView = itemView.findViewById(ViewIds.home_carousel_cover_main_publisher_avatar)

    private val publisherName: TextView = itemView.findViewById(ViewIds.home_carousel_cover_main_publisher_name)

    private val overflowView = itemView.findViewById<View>(ViewIds.home_carousel_cover_main_overflow)

    private val paywallIndicator: PaywallIndicatorView = itemView.findViewById(ViewIds.home_carousel_cover_paywall_indicator)

    /**
     * The left and right holders are bound from sortedItems[1] and sortedItems[2] on each bind.
     */
    private val leftItem = SmallItemViewHolder(itemView.findViewById(ViewIds.home_carousel_cover_left_item))

    private val rightItem = SmallItemViewHolder(itemView.findViewById(ViewIds.home_carousel_cover_right_item))

    private val logoView = itemView.findViewById<View>(ViewIds.home_carousel_cover_logo)

    private val mainItemView: View = itemView.findViewById(ViewIds.home_carousel_cover_main_item)

    private val mainImage: FLMediaView = itemView.findViewById(ViewIds.home_carousel_cover_main_image)

    private val detailContainer: View = itemView.findViewById(ViewIds.home_carousel_cover_main_storyboard_detail_container)

    /**
     * Looked up inside detailContainer rather than itemView, so the shared
     * franchise_carousel_item_type id resolves to the main item's copy and not to one inside a
     * small item.
     */
    private val itemTypeView = detailContainer.findViewById<TextView>(ViewIds.franchise_carousel_item_type)

    private val curatedByView = itemView.findViewById<View>(ViewIds.home_carousel_cover_main_curated_by)

    /**
     * Set in bind; a click on the main item, avatar or overflow before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainItem: FeedItemInfo

    /**
     * Declared inner so its listeners can use the outer actionHandler and it can call the outer
     * bindDetail.
     */
    private inner class SmallItemViewHolder internal constructor(private val itemView: View) {
        private val image: FLMediaView = itemView.findViewById(ViewIds.home_carousel_small_item_image)

        private val videoIcon: View = itemView.findViewById(ViewIds.home_carousel_small_item_video_icon)

        private val playbackDuration: TextView = itemView.findViewById(ViewIds.home_carousel_small_item_playback_duration)

        private val title: TextView = itemView.findViewById(ViewIds.home_carousel_small_item_title)

        private val publisherName: TextView = itemView.findViewById(ViewIds.home_carousel_small_item_publisher_name)

        private val overflowView = itemView.findViewById<View>(ViewIds.home_carousel_small_item_overflow)

        private val curatedByView = itemView.findViewById<View>(ViewIds.home_carousel_small_item_curated_by)

        private val paywallIndicator: PaywallIndicatorView = itemView.findViewById(ViewIds.home_carousel_small_item_paywall_indicator)

        private val storyboardImage: FLMediaView = itemView.findViewById(ViewIds.home_carousel_small_item_storyboard_image)

        private val detailView = itemView.findViewById<View>(ViewIds.home_carousel_small_item_item_type_detail)

        private val itemTypeView = detailView.findViewById<TextView>(ViewIds.franchise_carousel_item_type)

        /**
         * Same rule as mainItem: set in bind and read by the click handlers.
         */
        private lateinit var item: FeedItemInfo

        init {
            itemView.setOnClickListener { onItemClick(it) }
            overflowView.setOnClickListener { onItemOverflowClick(it) }
            paywallIndicator.setUseSmallVariant(true)
        }

        private fun onItemClick(view: View) {
            // Passes the clicked small item view, whereas the main item click passes the whole
            // cover view.
            actionHandler.openFeedItem(item.item, view, "layout")
        }

        private fun onItemOverflowClick(view: View) {
            actionHandler.showItemMenu(item.item.body, view, itemView, true, true, true)
        }

        /**
         * For example, an unflagged item with an image shows the image, optional video icon and
         * duration, and gets 3 title lines. A flagged item, or one without an image, hides all
         * three and gets 6 title lines. In the flagged case, bindDetail shows the image in
         * storyboardImage instead.
         */
        internal fun bind(item: FeedItemInfo) {
            this.item = item
            val context = itemView.context

            title.text = item.subtitle
            if (item.image != null && !item.flagged) {
                image.visibility = View.VISIBLE
                videoIcon.visibility = if (item.isVideo) View.VISIBLE else View.GONE
                setTextOrHide(playbackDuration, item.duration)
                title.maxLines = 3
                ImageLoader.createRequestFactory(context).fromValidImage(item.image).intoMediaView(image)
            } else {
                image.visibility = View.GONE
                videoIcon.visibility = View.GONE
                playbackDuration.visibility = View.GONE
                title.maxLines = 6
            }

            // setTextColor runs after setTextAppearance so the explicit color overrides any color
            // the style sets. Flagged items get the inverse styles with white text.
            if (item.flagged) {
                TextViewCompat.setTextAppearance(title, Styles.title_inverse)
                title.setTextColor(Color.WHITE)
                TextViewCompat.setTextAppearance(publisherName, Styles.publisher_name_inverse)
                publisherName.setTextColor(Color.WHITE)
            } else {
                TextViewCompat.setTextAppearance(title, Styles.title)
                val titleColor = getColor(context, ColorRes2.primary_text_color)
                title.setTextColor(titleColor)
                TextViewCompat.setTextAppearance(publisherName, Styles.publisher_name)
                publisherName.setTextColor(titleColor)
            }

            publisherName.text = item.title
            // A resource id of 0 leaves that slot empty. The relative slots are start, top, end
            // and bottom, so a high-priority item without a verified type gets
            // (high_priority_icon, 0, 0, 0).
            val verifiedIcon = if (item.item.body.verifiedType != null) DrawableIds.verified_badge else 0
            val priorityIcon = if (item.highPriority) DrawableIds.high_priority_icon else 0
            publisherName.setCompoundDrawablesRelativeWithIntrinsicBounds(priorityIcon, 0, verifiedIcon, 0)

            bindDetail(item, detailView, curatedByView, storyboardImage, itemTypeView, paywallIndicator)
        }
    }

    init {
        // Every later decision in init uses this resolved section.
        val sectionToUse = sectionOverride ?: section
        logoView.visibility = if (sectionToUse.isCoverStories) View.VISIBLE else View.GONE
        // The actions button is shown if any one of the three conditions holds; otherwise it stays
        // hidden and gets no click listener.
        if (sectionToUse.shouldPersonalize() || sectionToUse.getMeta().dynamicFeed ||
                FlipboardManager.instance.currentUser.containsSection(sectionToUse)) {
            actionsView.visibility = View.VISIBLE
            // && binds tighter than ||, so the board case requires both isBoard and not
            // isBoardWithoutRoot. Only the highlighted branch sets a background.
            if (sectionToUse.isCoverStories || sectionToUse.isTopic || sectionToUse.isBoard && !sectionToUse.isBoardWithoutRoot) {
                actionsView.setImageResource(DrawableIds.section_actions_icon_highlighted)
                actionsView.setBackgroundResource(DrawableIds.section_actions_background)
            } else {
                actionsView.setImageResource(DrawableIds.section_actions_icon)
            }
            actionsView.setOnClickListener { onActionsClick(it) }
        } else {
            actionsView.visibility = View.GONE
        }

        mainItemView.setOnClickListener { onMainItemClick(it) }
        publisherAvatar.setOnClickListener { onMainLinkClick(it) }
        overflowView.setOnClickListener { onMainOverflowClick(it) }
        paywallIndicator.setOverlay(true)

        // The holder subscribes while its view is attached to a window; errors go to a no-op consumer.
        val tipConsumer = PersonalizeTipConsumer(parent, this, sectionToUse)
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            private var tipDisposable: Disposable? = null

            override fun onViewAttachedToWindow(v: View) {
                // Disposes any earlier subscription first, so a second attach without a detach
                // cannot leave two subscriptions showing the tip twice.
                tipDisposable?.dispose()
                // observeOnMain delivers values on the main thread, since the consumer creates UI
                // anchored on a view.
                tipDisposable = UserCommsManager.getDismissSubject().stream
                        .observeOnMain()
                        .subscribe(tipConsumer) { }
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Clearing the reference on detach stops a detached or recycled holder from
                // reacting to later dismiss events.
                tipDisposable?.dispose()
                tipDisposable = null
            }
        })
    }

    private fun onActionsClick(view: View) {
        actionHandler.showSectionMenu(view, "home_carousel")
    }

    private fun onMainItemClick(view: View) {
        // Opens the item with itemView as the source view rather than the clicked mainItemView.
        actionHandler.openFeedItem(mainItem.item, itemView, "layout")
    }

    private fun onMainLinkClick(view: View) {
        // Does nothing when the main item has no section link.
        mainItem.sectionLink?.let { actionHandler.openSectionLink(it) }
    }

    private fun onMainOverflowClick(view: View) {
        actionHandler.showItemMenu(mainItem.item.body, view, itemView, true, true, true)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws if the package is not a CarouselCoverItem. The indexing below needs at
        // least three sorted items, or it throws IndexOutOfBoundsException.
        val carouselItem = packageItem as CarouselCoverItem
        mainItem = carouselItem.sortedItems[0]
        val leftFeedItem = carouselItem.sortedItems[1]
        val rightFeedItem = carouselItem.sortedItems[2]

        val context = itemView.context
        ImageLoader.createRequestFactory(context).fromValidImage(mainItem.image).intoMediaView(mainImage)

        videoIcon.visibility = if (mainItem.isVideo) View.VISIBLE else View.GONE
        setTextOrHide(playbackDuration, mainItem.duration)
        setTextOrHide(mainTitle, mainItem.subtitle)

        // A flagged item uses its logo image, and any other item uses its section link's image.
        // When the chosen value is null, the avatar is hidden and no load is started.
        val image = if (mainItem.flagged) mainItem.logoImage else mainItem.sectionLink?.image
        if (image != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(context)
                    .fromValidImage(image)
                    .placeholderResId(DrawableIds.avatar_placeholder)
                    .resizeToOriginal()
                    .intoMediaView(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
        publisherName.text = mainItem.title
        val verifiedIcon = if (mainItem.item.body.verifiedType != null) DrawableIds.verified_badge else 0
        val priorityIcon = if (mainItem.highPriority) DrawableIds.high_priority_icon else 0
        publisherName.setCompoundDrawablesRelativeWithIntrinsicBounds(priorityIcon, 0, verifiedIcon, 0)

        leftItem.bind(leftFeedItem)
        rightItem.bind(rightFeedItem)

        // Passes null for the storyboard image because the main cover image already shows the
        // item's image.
        bindDetail(mainItem, detailContainer, curatedByView, null, itemTypeView, paywallIndicator)
    }

    /**
     * When the item is flagged, the detail view, flagged text and curated-by view are shown, the
     * paywall indicator is hidden, and the image is loaded into storyboardImage if one is given.
     * Otherwise, the detail, curated-by and storyboard views are hidden, and the paywall indicator
     * is shown only when item.item.isRead is true.
     */
    fun bindDetail(item: FeedItemInfo,
                   detailView: View,
                   curatedByView: View,
                   storyboardImage: FLMediaView?,
                   indicatorTextView: TextView,
                   paywallIndicatorView: View) {
        val context = detailView.context
        if (item.flagged) {
            detailView.visibility = View.VISIBLE
            paywallIndicatorView.visibility = View.GONE
            indicatorTextView.text = context.getText(StringIds.flagged_indicator_text)
            curatedByView.visibility = View.VISIBLE
            if (storyboardImage != null) {
                storyboardImage.visibility = View.VISIBLE
                ImageLoader.createRequestFactory(context).fromValidImage(item.image).intoMediaView(storyboardImage)
            }
        } else {
            storyboardImage?.visibility = View.GONE
            paywallIndicatorView.visibility = if (item.item.isRead) View.VISIBLE else View.GONE
            detailView.visibility = View.GONE
            curatedByView.visibility = View.GONE
        }
    }
}
