/*
 * Turns the TV home content groups into a flat list of rows (headers, video carousels, and section
 * or publisher grids) and gives each row a holder chosen by its view type. setContents rebuilds
 * the whole row list and then notifies the RecyclerView. getItemViewType, onCreateViewHolder and
 * onBindViewHolder all read that same list. The integer view type that RecyclerView passes around
 * is the ordinal of the ViewType enum, so it converts straight back to the enum when a holder is
 * created.
 */
package flipboard.tv

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import res.R
import flipboard.model.ConfigSection
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.toVideoItem
import flipboard.service.ConfigManager
import flipboard.service.Section

/**
 * Adapter for Flipboard TV Homepage.
 */
class HomeContentAdapter(private val context: Context, private val eventHandler: HomeView.EventHandler) :
        RecyclerView.Adapter<RowViewHolder>() {

    companion object {
        /**
         * The ordinals of these values are the view type integers that the adapter hands to
         * RecyclerView.
         */
        enum class ViewType {
            GROUP_HEADER,
            ITEM_CAROUSEL_LARGE,
            ITEM_CAROUSEL_SMALL,
            SECTION_GRID_ROW,
            PUBLISHER_GRID_ROW,
            SECTION_ROW
        }
    }

    private val rows = mutableListOf<RowItem>()

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        // Reverses getItemViewType: RecyclerView passes back an ordinal, which indexes values().
        val type = ViewType.values()[viewType]
        return when (type) {
            ViewType.ITEM_CAROUSEL_LARGE,
            ViewType.ITEM_CAROUSEL_SMALL -> {
                // Large and small carousels share one holder class, which receives the type to
                // tell them apart.
                CarouselRowHolder(parent, eventHandler, type)
            }
            ViewType.GROUP_HEADER -> {
                GroupHeaderViewHolder(parent, eventHandler)
            }
            ViewType.SECTION_GRID_ROW -> {
                SectionGridRowHolder(parent, eventHandler)
            }
            ViewType.PUBLISHER_GRID_ROW -> {
                PublisherGridRowHolder(parent, eventHandler)
            }
            ViewType.SECTION_ROW -> {
                SectionRowHolder(parent, eventHandler)
            }
            else -> {
                throw IllegalArgumentException("View type ($viewType) is not recognized!")
            }
        }
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        val row = rows[position]
        holder.bind(row)
    }

    /**
     * Rebuilds the rows from scratch, in the order of contents. A group with a remoteId becomes a
     * header plus a carousel built from the matching feed section. A group without one but with a
     * subhead becomes a header plus grid rows, provided configSections is non-null. Groups that
     * match neither case, or that yield no items, add nothing.
     */
    fun setContents(contents: List<FlipboardTvContentGroup>, feedSections: List<Section>, configSections: List<ConfigSection>?) {
        rows.clear()
        // Source URLs of videos placed in earlier carousels, so a video already shown above is
        // skipped in later carousels.
        val usedSectionLinks = mutableSetOf<String>()
        contents.forEachIndexed { i, flipboardTvContentGroup ->
            when {
                flipboardTvContentGroup.remoteId != null -> {
                    // Only the first feed section whose remote id matches is used; if none
                    // matches, this group adds no rows.
                    feedSections.find { it.matchesRemoteId(flipboardTvContentGroup.remoteId) }?.let { section ->
                        val videoItems = section.items.asSequence()
                                .filter { it.isVideo && !usedSectionLinks.contains(it.sourceURL) && it.sourceDomain != "youtube.com" }
                                .mapNotNull { it.toVideoItem(false) }
                                .take(ConfigManager.getConfig().getFlipboardTVMaxItemsToShow())
                                .toList()
                        // Only videos from outside youtube.com whose URL has not been used are
                        // kept, capped at the configured maximum. An empty result adds neither a
                        // header nor a carousel.
                        if (videoItems.isNotEmpty()) {
                            // Recorded only after the carousel is accepted, so videos from a
                            // rejected group stay available to later groups.
                            usedSectionLinks.addAll(videoItems.mapNotNull { it.sourceUrl })
                            val title = section.title ?: context.getString(R.string.placeholder_title)
                            val sectionLink = ValidSectionLink(remoteid = section.remoteId, title = title)
                            rows += GroupHeaderItem(title, sectionLink)
                            // Decided by position in contents, not by rows: if group 0 yields no
                            // videos, the carousel for group 1 is still small, and no large
                            // carousel appears.
                            val viewType = if (i == 0) ViewType.ITEM_CAROUSEL_LARGE else ViewType.ITEM_CAROUSEL_SMALL
                            rows += CarouselItemRow(videoItems, section.remoteId, viewType)
                        }
                    }
                }
                // Reached only when remoteId is null; when configSections is null, subhead groups
                // are dropped.
                flipboardTvContentGroup.subhead != null && configSections != null -> {
                    val validSectionLinks = configSections.filter {
                        it.isInSubheadGroup(flipboardTvContentGroup.subhead)
                    }
                    if (validSectionLinks.isNotEmpty()) {
                        // Only two subhead values produce rows: one gives a categories grid with
                        // three links per row, and "Publishers" gives a publisher grid with four
                        // per row. Any other subhead adds nothing, even when it has matching
                        // sections.
                        when (flipboardTvContentGroup.subhead) {
                            "" -> {
                                rows += GroupHeaderItem(context.getString(R.string.flipboard_tv_group_categories))
                                // Three links per row; for example, 7 sections give rows of 3, 3
                                // and 1, so the last row may be short.
                                validSectionLinks.chunked(3) { splitSections ->
                                    rows += SectionGridRow(splitSections.map { configSection ->
                                        ValidSectionLink(configSection.remoteid.toString(),
                                                image = configSection.brick?.imageURL?.let { urlStr ->
                                                    ValidImage.create(url = urlStr)
                                                },
                                                title = configSection.title
                                        )
                                    })
                                }
                            }
                            "Publishers" -> {
                                rows += GroupHeaderItem(context.getString(R.string.flipboard_tv_group_publishers))
                                // Sections with a non-string or blank remoteid are dropped inside
                                // each chunk after chunking. So with 4 sections of which 1 is
                                // blank, the row holds 3 links, and a chunk can even end up empty.
                                validSectionLinks.chunked(4) { splitSections ->
                                    rows += PublisherGridRow(splitSections.mapNotNull { configSection ->
                                        val id = configSection.remoteid as? String
                                        if (id.isNullOrBlank())
                                            null
                                        else {
                                            ValidSectionLink(id, image = ValidImage.create(url = configSection.imageURL),
                                                    title = configSection.title ?: context.getString(R.string.placeholder_title))
                                        }
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }
        // The whole list changes at once, so a full data change is reported instead of item
        // ranges.
        notifyDataSetChanged()
    }
}
