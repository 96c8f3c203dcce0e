/*
 * Binds a GenericPackageItem into one of three inflated layouts (small, medium or full page) and
 * fills in its media, paywall indicator, title, description and publisher row. Header, attribution
 * and audio controls are handed to three helper binders. The factory chooses the layout from the
 * view type and derives from it the overlay and small-variant flags that bind later uses. Which
 * views exist depends on the layout, so the nullable views are skipped wherever they are missing.
 * The holder keeps the last bound item so that click listeners set once in init act on whatever is
 * bound now, which means bind must run before any click.
 */
package app.feed

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.ArticleItem
import app.feed.item.Authored
import app.feed.item.SquareItem
import res.ColorIds
import res.ColorRes2
import res.DrawableIds
import res.LayoutIds
import res.ViewIds
import app.startup.SectionActions
import app.startup.SectionTextFormatter
import util.RxUtils
import util.RxUtils.setHtml
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.lazyColorForHolder
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * View holder for GenericItem
 */
class GenericItemViewHolder private constructor(section: Section, view: View,
                                                private val overlay: Boolean,
                                                private val useSmallVariant: Boolean,
                                                private val actionHandler: SectionActions) : BaseItemViewHolder(view) {

    /**
     * Replaced on every bind; a click before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var genericItem: GenericPackageItem

    /**
     * Nullable because some layout variants lack these views; every use goes through a safe call.
     */
    private val aspectRatioLayout: FixedAspectRatioFrameLayout? = view.findViewById(ViewIds.package_item_generic_aspect_ratio_frame)
    private val footer: View? = view.findViewById(ViewIds.package_item_generic_footer)

    private val mediaGroup: FLMediaViewGroup? = view.findViewById(ViewIds.package_item_generic_media_group)
    /**
     * When this view exists, only a single image is loaded into it; otherwise bind uses the
     * mediaGroup gallery path.
     */
    private val imageView: FLMediaView? = view.findViewById(ViewIds.package_item_generic_image)
    private val paywallIndicator: PaywallIndicatorView = view.findViewById(ViewIds.package_item_generic_paywall_indicator)

    private val titleView: TextView = view.findViewById(ViewIds.package_item_generic_title)
    private val descriptionView: TextView? = view.findViewById(ViewIds.package_item_generic_description)

    private val publisherAvatar: FLMediaView = view.findViewById(ViewIds.package_item_generic_publisher_avatar)
    private val publisherName: TextView = view.findViewById(ViewIds.package_item_generic_publisher_name)

    /**
     * Used only to color the numbered prefix of the title.
     */
    private val accentColor by lazyColorForHolder(ColorIds.accent)
    /**
     * Resolved once at construction and used for the publisher text only when overlay is true.
     */
    private val overlayColor = RxUtils.getColor(view.context, ColorIds.overlay_text)

    private val headerBinder: FeedItemActionBarHolder = FeedItemActionBarHolder(view, actionHandler, true, overlay)
    private val metaBinder: ItemAttributionView = ItemAttributionView(section, view, actionHandler, overlay)
    private val menuBinder: AudioPlayPauseHolder = AudioPlayPauseHolder(view, actionHandler)

    /**
     * Registered once per holder; both listeners read genericItem at click time, so they follow
     * each rebind.
     */
    init {
        view.setOnClickListener {
            actionHandler.openFeedItem(genericItem.item, view, "layout")
        }

        publisherAvatar.setOnClickListener {
            // An item without an author section link makes the avatar click do nothing.
            genericItem.authorSectionLink?.let {
                actionHandler.openSectionLink(it)
            }
        }
    }

    @Suppress("RemoveExplicitTypeArguments")
    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException if any other PackageItem subtype is routed to this holder.
        val genericItem = packageItem as GenericPackageItem
        this.genericItem = genericItem

        headerBinder.bindPackageItem(genericItem)
        metaBinder.bind(genericItem.item.legacyItem, genericItem.isChecked)
        menuBinder.bind(genericItem.item)

        // Square items get ratio 1, all others 1.7778; layouts without the frame skip this.
        aspectRatioLayout?.setAspectRatio(if (genericItem.item is SquareItem) 1f else 1.7778f)

        val context = itemView.context

        val images = genericItem.images
        // A null or empty images list passes null to fromValidImage.
        if (imageView != null) {
            ImageLoader.createRequestFactory(context)
                    .fromValidImage(images?.firstOrNull())
                    .intoMediaView(imageView)
        } else {
            val galleryItems = images?.map { FLMediaViewGroup.Media.Image(it) }
            // Line count, frame and footer visibility are reset on every bind, so a reused holder
            // never keeps the previous item's state: no images gives 4 description lines and hides
            // media; images give 2 lines.
            if (galleryItems.isNullOrEmpty()) {
                descriptionView?.maxLines = 4
                aspectRatioLayout?.visibility = View.GONE
                footer?.visibility = View.GONE
            } else {
                descriptionView?.maxLines = 2
                aspectRatioLayout?.visibility = View.VISIBLE
                footer?.visibility = View.VISIBLE
                mediaGroup?.setItems(galleryItems, null, null)
            }
        }

        // All three paywall settings are reapplied on every bind because holders are reused.
        paywallIndicator.visibility = if (genericItem.item.feedItem.paywall) View.VISIBLE else View.GONE
        paywallIndicator.setOverlay(overlay)
        paywallIndicator.setUseSmallVariant(useSmallVariant)

        val number = genericItem.number

        // Example: number 3 with title "Foo" yields "3. Foo", with only "3. " in the accent color.
        titleView.text = when (number) {
            null -> genericItem.title
            else -> SpannableStringBuilder().run {
                val color = accentColor
                val start = length
                append("$number. ")
                // The span runs from start to the current length, and its exclusive end keeps the
                // title appended next uncolored.
                setSpan(ForegroundColorSpan(color), start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                append(genericItem.title)

                // Copies the builder into an immutable spanned string for the TextView.
                SpannedString(this)
            }
        }

        // Only ITEM_POST_LARGE shows the HTML description; every other type hides the view.
        when (genericItem.type) {
            ViewType.ITEM_POST_LARGE -> descriptionView?.setHtml(genericItem.description)
            else -> descriptionView?.visibility = View.GONE
        }

        val author = genericItem.authorSectionLink
        val default = author?.image
        // The avatar appears only when the author has an image and the attribution view is not
        // already showing the author.
        if (default != null && !metaBinder.isAuthorShown) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(context)
                    .fromValidImage(default)
                    .placeholderResId(DrawableIds.avatar_placeholder)
                    .resizeToOriginal()
                    .intoMediaView(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        // The trailing lambda opens whichever section link is tapped inside the label.
        publisherName.text = SectionTextFormatter.buildSectionLabel(
                context,
                author,
                genericItem.attribution,
                genericItem.item.legacyItem.itemPrice,
                when {
                    // Overlay is true only for the full-page layout, where text uses the overlay
                    // color.
                    overlay -> overlayColor
                    else -> RxUtils.resolveColor(context, ColorRes2.publisher_text)
                },
                FlipboardManager.instance.normalTypeface,
                genericItem.item is ArticleItem,
                (genericItem.item as? Authored)?.authorName) {
            actionHandler.openSectionLink(it)
        }
        // Passing 0 clears the start drawable, so a reused holder drops a previous item's badge.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(
                if (genericItem.hasBadge) DrawableIds.publisher_badge else 0, 0, 0, 0)
    }

    /**
     * Resets the paywall indicator; bind never calls this itself.
     */
    fun recycle() {
        paywallIndicator.reset()
    }

    companion object Factory {

        /**
         * SMALL maps to the small layout, MEDIUM and LARGE share the medium layout (they differ
         * only in bind's description branch), FULL_PAGE maps to full page, and any other type
         * throws IllegalArgumentException.
         */
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActions): GenericItemViewHolder {
            val layoutResId = when (viewType) {
                ViewType.ITEM_POST_SMALL -> LayoutIds.package_item_generic_small
                ViewType.ITEM_POST_MEDIUM,
                ViewType.ITEM_POST_LARGE -> LayoutIds.package_item_generic_medium
                ViewType.ITEM_POST_FULL_PAGE -> LayoutIds.package_item_generic_full_page
                else -> {
                    throw IllegalArgumentException("View type ($viewType) is not supported by ${GenericItemViewHolder::class.java.simpleName}!")
                }
            }

            // The parent supplies layout params only; attachToRoot false leaves attaching to the
            // caller.
            val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
            return GenericItemViewHolder(section, view, viewType == ViewType.ITEM_POST_FULL_PAGE, viewType == ViewType.ITEM_POST_SMALL, actionHandler)
        }

    }

}
