/*
 * Turns config folders into RecyclerView pages. A group with id "tv" is shown by a HomeView, and
 * every other group is shown by an inflated list whose inner ContentDrawerAdapter2 receives that
 * group's items. The adapter starts empty until setFolders runs. setFolders rebuilds the whole
 * group list and calls notifyDataSetChanged. buildListItems orders a folder's sections by subhead,
 * and arrangeBricks packs runs of two- or three-per-row bricks into single rows.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import util.RxUtils
import flipboard.activities.FlipboardActivity
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import flipboard.tv.HomeView
import java.util.Locale
import res.LayoutIds

class ContentDrawerAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<ExploreViewHolder>() {
    /**
     * Pages in display order; setFolders replaces the whole list and never edits it in place.
     */
    private var groups: List<ExploreViewItem> = emptyList()

    override fun getItemViewType(position: Int): Int {
        val id = groups[position].groupId
        // Type 1 becomes a HomeView page in onCreateViewHolder; every other id, including null,
        // gets type 2, a plain list page.
        return if ("tv" == id) 1 else 2
    }

    /**
     * Linear scan: returns the position of the first group with this id, so duplicates resolve to
     * the earliest, or -1 when none matches.
     */
    fun indexOfGroup(groupId: String): Int {
        var i = 0
        groups.forEach {
            if (it.groupId == groupId) {
                return i
            }
            i++
        }
        return -1
    }

    fun getTitleAt(position: Int): String{
        return groups[position].title
    }

    override fun getItemCount() = groups.size


    override fun onBindViewHolder(holder: ExploreViewHolder, position: Int) {
        when (holder) {
            is ExploreViewHolder.PresenterViewHolder -> {
                // Both titles are cleared; no group data is handed to this page.
                holder.presenter.setTitles(null, null)
            }
            is ExploreViewHolder.ListViewHolder -> {
                val items = groups[position].itemList
                // A new inner adapter is built on every bind, so a recycled page always shows the
                // list of the group now at this position.
                val adapter = ContentDrawerAdapter2(activity, items, groups[position].groupId, true)
                holder.listView.adapter = adapter
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreViewHolder {
        if (viewType == 1) {
            val homeView = HomeView(activity, false)
            return ExploreViewHolder.PresenterViewHolder(homeView)
        } else {
            val contentView: View = LayoutInflater.from(activity).inflate(LayoutIds.list_view, parent, false)
            return ExploreViewHolder.ListViewHolder(contentView)

        }
    }

    fun setFolders(configContentGuideSections: List<ConfigFolder>) {
        // Shared by all folders. The spotlight carousel and every "new" folder write into this one
        // list, and each "new" group holds a reference to it. A carousel from any folder therefore
        // appears only through a "new" group's page.
        val listItems = ArrayList<ContentDrawerListItem>()
        val groups = ArrayList<ExploreViewItem>()

        for (configFolder in configContentGuideSections) {
            // Spotlight folders add no page of their own; only their sections that have a brick go
            // into the carousel.
            if (configFolder.isGroup("exploreSpotlight")) {
                if (configFolder.sections != null) {
                    val carousel = ArrayList<ConfigSection>()
                    for (configSection in configFolder.sections) {
                        if (configSection.brick != null) {
                            carousel.add(configSection)
                        }
                    }
                    if (!carousel.isEmpty()) {
                        val carouselCard = CarouselCard().apply {
                            sections = carousel
                        }
                        // Index 0 keeps the carousel above the guide-switcher header, even when
                        // the "new" folder was processed first.
                        listItems.add(0, carouselCard)
                    }
                }
            }
            else if (configFolder.isGroup("new")){
                // A "new" folder gets a guide-switcher header followed by its arranged sections; a
                // null section list leaves only the header.
                listItems.add(ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch()))
                val items = if (configFolder.sections != null) buildListItems(configFolder.sections) else emptyList()
                listItems.addAll(items)
                groups.add(ExploreViewItem(configFolder.title, configFolder.groupid, listItems))
            }
            else if (!configFolder.isGroup("simplifiedui") && RxUtils.isNotNullOrEmpty(configFolder.sections)) {
                // A null or empty title is shown as "...".
                val title = if (configFolder.title.isNullOrEmpty()) "..." else configFolder.title
                val items = buildListItems(configFolder.sections)
                groups.add(ExploreViewItem(title, configFolder.groupid, items))
            }
        }
        // Assigned only after the loop, so the adapter never exposes a half-built list;
        // notifyDataSetChanged then rebinds every page.
        this.groups = groups
        notifyDataSetChanged()
    }

    /**
     * Example: sections with subheads "", "Publishers", "Local", "Sections" produce the bricks
     * first, then a SECTIONS header and its items, then PUBLISHERS, then LOCAL. This holds even
     * though Publishers appeared before Sections in the input.
     */
    private fun buildListItems(list: List<ConfigSection>): List<ContentDrawerListItem> {
        val contentList = ArrayList<ContentDrawerListItem>()
        var currentGroup: MutableList<ConfigSection>?

        val sectionMap = LinkedHashMap<String?, MutableList<ConfigSection>>()
        // Buckets sections by subhead. The LinkedHashMap keeps first-seen order, and a null
        // subhead forms its own bucket.
        for (configSection: ConfigSection in list) {
            val subhead = configSection.subhead
            var subheadGroup = sectionMap[subhead]
            if (subheadGroup == null) {
                subheadGroup = ArrayList()
                sectionMap.put(subhead, subheadGroup)
            }
            subheadGroup.add(configSection)
        }

        // The empty-subhead bucket comes first. Only its sections with a brick are kept, and they
        // are merged into multi-column rows.
        val topStories = sectionMap.remove("")
        if (topStories != null) {
            val topStoriesList = ArrayList<ConfigSection>()
            for (configSection: ConfigSection in topStories) {
                if (configSection.brick != null) {
                    topStoriesList.add(configSection)
                }
            }
            if (!topStoriesList.isEmpty()) {
                contentList.addAll(arrangeBricks(topStoriesList.toMutableList()))
            }
        }

        // Sections always precede Publishers whatever the input order. Only entries with a
        // remoteid count, and a group left empty after filtering gets no header.
        for (group in arrayOf("Sections", "Publishers")) {
            currentGroup = sectionMap.remove(group)
            if (currentGroup != null) {
                val itemGroup = ArrayList<ConfigSection>()
                for (configSection: ConfigSection in currentGroup) {
                    if (configSection.remoteid != null) {
                        itemGroup.add(configSection)
                    }
                }
                if (!itemGroup.isEmpty()) {
                    // The header text is the fixed group name, upper-cased with the device locale.
                    contentList.add(ContentDrawerListItemHeader(group.uppercase(Locale.getDefault()), null))
                    contentList.addAll(itemGroup)
                }
            }
        }

        // add any other groups
        for ((key, value) in sectionMap) {
            val itemGroup = ArrayList<ConfigSection>()
            for (configSection: ConfigSection in value) {
                if (configSection.remoteid != null) {
                    itemGroup.add(configSection)
                }
            }
            if (!itemGroup.isEmpty()) {
                // A null subhead is the only empty key still in the map, since "" was removed
                // earlier. Its items are added without a header.
                if (!key.isNullOrEmpty()) {
                    contentList.add(ContentDrawerListItemHeader(key.uppercase(Locale.getDefault()), null))
                }
                contentList.addAll(itemGroup)
            }
        }

        return contentList
    }

    companion object{

        /**
         * Walks the list once. A perRow 2 brick takes the next perRow 2 section into a DualBrick;
         * a perRow 3 brick takes up to two following perRow 3 sections into a TripleBrick.
         * Absorbed sections are collected and removed only at the end, so indexes stay valid
         * during the walk. Example: perRow values 3,3,3,2,2 become one TripleBrick row and one
         * DualBrick row.
         */
        private fun <T : ContentDrawerListItem> arrangeBricks(list: MutableList<T>): MutableList<T> {
            val brickGroup = ArrayList<ContentDrawerListItem>()

            var lastSubhead: String? = null
            var i = 0
            while (i < list.size) {
                val configSection = list[i]
                // Peeks one entry ahead; null at the end of the list.
                val nextConfigSection = if (i + 1 < list.size) list[i + 1] else null
                // item type 4 is a config section, item type 3 a group with children
                if(configSection.itemType == 4) {
                    // The cast relies on itemType 4 always being a ConfigSection.
                    val section = configSection as ConfigSection
                    if (section.brick != null && section.brick.perRow == 2) {
                        val dualBrick = DualBrick()
                        dualBrick.setBrick(section.brick)
                        if (nextConfigSection != null && nextConfigSection.itemType == 4 &&
                                (nextConfigSection as ConfigSection).brick != null && nextConfigSection.brick?.perRow == 2) {
                            val nextBrick = nextConfigSection as ConfigSection
                            dualBrick.childBrick = nextConfigSection.brick
                            // The absorbed brick keeps a link to its own section, because that
                            // section itself is dropped from the list.
                            nextConfigSection.brick.section = nextConfigSection
                            brickGroup.add(nextBrick)
                            // Skips the absorbed section so the walk does not visit it again.
                            i++
                        }
                        section.brick = dualBrick
                    }
                    else if (section.brick != null && section.brick.perRow == 3) {
                        val tripleBrick = TripleBrick();
                        tripleBrick.setBrick(section.brick);
                        if (nextConfigSection != null && nextConfigSection.itemType == 4) {
                            val nextBrick = nextConfigSection as ConfigSection
                            if (nextBrick.brick != null && nextBrick.brick.perRow == 3) {
                                tripleBrick.secondColumn = nextBrick.brick
                                nextBrick.brick.section = nextBrick
                                brickGroup.add(nextBrick)
                                i++
                            }
                        }
                        // If i just advanced, list[i+1] is the section after the second column. If
                        // no second column was taken, it is the same section that already failed,
                        // so a third column only follows a second.
                        if (i+1 < list.size && list[i+1].itemType == 4) {
                            val nextBrick = list[i+1] as ConfigSection
                            if (nextBrick.brick != null && nextBrick.brick.perRow == 3) {
                                tripleBrick.thirdColumn = nextBrick.brick
                                nextBrick.brick.section = nextBrick
                                brickGroup.add(nextBrick)
                                i++
                            }
                        }
                        section.brick = tripleBrick;
                    }
                    // In a run of sections with the same subhead, only the first keeps it. The
                    // check runs after merging, so absorbed sections keep their subheads.
                    if (lastSubhead != null && lastSubhead == section.subhead) {
                        // don't show duplicate subheads
                        section.subhead = null
                    } else {
                        lastSubhead = section.subhead
                    }
                }
                if (configSection.itemType == 3 && configSection.children != null) {
                    // Children are rearranged in place; the return value is not needed because
                    // removal acts on the same list.
                    arrangeBricks(configSection.children)
                }
                i++
            }
            // Every collected entry was taken from this list, so the cast back to T matches its
            // elements.
            list.removeAll(brickGroup as Collection<T>)
            return list
        }

    }
}
