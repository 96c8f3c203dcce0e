/*
 * Binds an image card: a row-wide action bar, attribution metadata, the image, and two text lines.
 * create picks the regular or full-page layout from the view type and passes the full-page flag to
 * both helper binders. A tap on the row opens the card's feed item. A tap on the subtitle opens
 * the card's link only when one is set. Both listeners are set once in the constructor and read
 * the card stored by the latest bind.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.PackageLayout.Companion.ViewType
import app.startup.normalizeText
import util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.startup.SectionActions
import res.LayoutIds
import res.ViewIds

class ImageItemViewHolder private constructor(
    section: Section,
    view: View,
    fullPage: Boolean,
    private val actionHandler: SectionActions
) : BaseItemViewHolder(view) {
    private val mediaView = view.findViewById<FLMediaView>(ViewIds.packageItemImageImage)
    private val titleView = view.findViewById<TextView>(ViewIds.packageItemImageTitle)
    private val subtitleView = view.findViewById<TextView>(ViewIds.packageItemImageSubtitle)
    private val imageBinder = FeedItemActionBarHolder(view, actionHandler, true, fullPage)
    private val metadataBinder = ItemAttributionView(section, view, actionHandler, fullPage)
    /**
     * Set in bind; a click before the first bind would read it uninitialized and throw.
     */
    private lateinit var imageItem: ItemImageCard

    init {
        view.setOnClickListener { actionHandler.openFeedItem(imageItem.item, view, "layout") }
        subtitleView.setOnClickListener { imageItem.link?.let { link -> actionHandler.openSectionLink(link) } }
    }

    override fun bind(pkgItem: PackageItem, section: Section) {
        val imageItem = pkgItem as ItemImageCard

        this.imageItem = imageItem

        imageBinder.bindPackageItem(imageItem)
        metadataBinder.bind(imageItem.item.legacyItem, imageItem.isChecked)

        // Cleared before loading, so a recycled holder does not keep showing the previous card's
        // image.
        mediaView.clearImage()
        ImageLoader.createRequestFactory(itemView.context).fromValidImage(imageItem.image).intoMediaView(mediaView)
        // The title view gets the card's subtitle. The subtitle view gets the normalized title, or
        // the description when the title is null.
        titleView.setTextOrHide(imageItem.subtitle)
        subtitleView.setTextOrHide(imageItem.title?.normalizeText() ?: imageItem.description)
    }

    companion object {
        fun create(
            section: Section, viewType: ViewType, parent: ViewGroup,
            actionHandler: SectionActions
        ): ImageItemViewHolder {
            // Only the two image view types are accepted; any other throws
            // IllegalArgumentException.
            val layoutId = when (viewType) {
                ViewType.ITEM_IMAGE -> LayoutIds.packageItemImage
                ViewType.ITEM_IMAGE_FULL_PAGE -> LayoutIds.packageItemImageFullPage
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${ImageItemViewHolder::class.java.simpleName}!")
            }
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            val fullscreen = viewType == ViewType.ITEM_IMAGE_FULL_PAGE

            return ImageItemViewHolder(section, view, fullscreen, actionHandler)
        }
    }
}
