/*
 * Renders a status post in the feed with its index label, linkified text, attribution, action bar
 * and an optional embedded preview of a wrapped item. create picks one of three layouts from the
 * view type and builds the holder. bind then fills every view from a StatusPackageItem. The click
 * handlers read the lateinit item, so bind must run before any click. Text is limited to three
 * lines when a preview is shown and to ten otherwise.
 */
package app.feed

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.ArticleItem
import app.startup.SectionActions
import app.startup.linkify
import util.getColorCompat
import util.setTextOrGone
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import res.ColorIds
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds

internal class StatusItemViewHolder private constructor(
    section: Section,
    view: View,
    private val actionHandler: SectionActions,
    allowAudio: Boolean
) : BaseItemViewHolder(view) {
    /**
     * Holds the most recently bound item, so each click opens whatever item was bound last.
     */
    private lateinit var statusItem: StatusPackageItem

    private val textContainer: View = itemView.findViewById(ViewIds.packageItemStatusTextContainer)
    private val statusNumberText: TextView = itemView.findViewById(ViewIds.packageItemStatusNumber)
    private val statusText: TextView = itemView.findViewById(ViewIds.packageItemStatusText)
    private val embeddedContainer: View = itemView.findViewById(ViewIds.packageItemStatusEmbeddedContainer)
    private val embeddedTitle: TextView = itemView.findViewById(ViewIds.packageItemStatusEmbeddedTitle)
    /**
     * Nullable because the inflated layout may lack this view; bind skips logo handling when it is
     * absent.
     */
    private val embeddedMedia: FLMediaView? = itemView.findViewById(ViewIds.packageItemStatusEmbeddedLogo)
    private val embeddedPublisher: TextView = itemView.findViewById(ViewIds.packageItemStatusEmbeddedPublisherName)
    private val embeddedImage: FLMediaView = itemView.findViewById(ViewIds.packageItemStatusEmbeddedImage)
    /**
     * If the layout has no separate container, this falls back to the image itself, so toggling
     * visibility still hides the image.
     */
    private val embeddedImageContainer: View =
        itemView.findViewById(ViewIds.packageItemStatusEmbeddedImageContainer) ?: embeddedImage
    private val contentHelper = FeedItemActionBarHolder(itemView, actionHandler, showTimestamp = true, inverted = false)
    private val itemHelper = ItemAttributionView(section, itemView, actionHandler, false)
    /**
     * Audio controls are created only when allowAudio is false, which create passes for every view
     * type except ITEM_STATUS_SECTION.
     */
    private val audioHolder = if (allowAudio) null else AudioPlayPauseHolder(itemView, actionHandler)

    init {
        itemView.setOnClickListener { onItemClicked(itemView, it) }
        embeddedContainer.setOnClickListener { onEmbeddedClicked(it) }
    }

    private fun onItemClicked(itemView: View, view: View) {
        actionHandler.openFeedItem(statusItem.statusItem, itemView, navFrom = "layout")
    }

    private fun onEmbeddedClicked(embeddedItemView: View) {
        // Does nothing when the status has no wrapped item.
        statusItem.wrappedItem?.let {
            actionHandler.openFeedItem(it.item, embeddedItemView, navFrom = "layout")
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        statusItem = packageItem as StatusPackageItem
        contentHelper.bindPackageItem(statusItem)
        itemHelper.bind(statusItem.statusItem.body as FeedItem, statusItem.isChecked)
        audioHolder?.bind(statusItem.wrappedItem?.item)
        statusNumberText.setTextOrGone(statusItem.indexLabel)
        val context = itemView.context
        // If the whole string matches the web URL pattern, it becomes null and the text view is
        // cleared. Otherwise it is linkified in the link colour, links to the current section are
        // excluded, and tapping a link opens that section link.
        val text = statusItem.statusItemId.let {
            if (Patterns.WEB_URL.matcher(it).matches()) null else it
        }?.let {
            val linkColor = context.getColorCompat(ColorIds.link)
            it.linkify(statusItem.sectionLinks, linkColor, excludeId = section.remoteId) { sectionLink ->
                actionHandler.openSectionLink(sectionLink)
            }
        }
        statusText.text = text

        // Null or blank text hides the whole container, for example for a status that is only a
        // URL.
        textContainer.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE

        statusItem.wrappedItem?.let { item ->
            embeddedContainer.visibility = View.VISIBLE
            embeddedTitle.text = item.subtitle
            // For article items, the title and a second string resource are joined through a
            // format resource. The result is trimmed so an empty title leaves no stray outer
            // whitespace.
            embeddedPublisher.text = if (item.item is ArticleItem<*>) {
                context.getString(
                    StringIds.embeddedPublisherFormat,
                    item.title ?: "",
                    context.getString(StringIds.youtube)
                ).trim()
            } else {
                item.title
            }

            // Show the embedded image if available, otherwise hide its container
            if (item.image != null) {
                embeddedImageContainer.visibility = View.VISIBLE
                ImageLoader.createRequestFactory(context).fromValidImage(item.image).intoMediaView(embeddedImage)
            } else {
                embeddedImageContainer.visibility = View.GONE
            }

            if (embeddedMedia != null) {
                val logoImage = item.logoImage
                if (logoImage == null) {
                    embeddedMedia.visibility = View.GONE
                } else {
                    embeddedMedia.visibility = View.VISIBLE
                    val requestFactory = ImageLoader.createRequestFactory(context)
                    requestFactory.fitCenter()
                        .placeholderResId(DrawableIds.imagePlaceholder)
                        .fromValidImage(logoImage)
                        .intoMediaView(embeddedMedia)
                }
            }

            statusText.maxLines = 3
        } ?: run {
            embeddedContainer.visibility = View.GONE
            statusText.maxLines = 10
        }

    }

    companion object Factory {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActions): StatusItemViewHolder {
            // Any type other than the two named ones gets the default status layout.
            val layout = when (viewType) {
                ViewType.ITEM_STATUS_SECTION -> LayoutIds.packageItemStatusSection
                ViewType.ITEM_STATUS_SMALL -> LayoutIds.packageItemStatusSmall
                else -> LayoutIds.packageItemStatus
            }

            val itemView = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return StatusItemViewHolder(section, itemView, actionHandler, viewType == ViewType.ITEM_STATUS_SECTION)
        }
    }
}
