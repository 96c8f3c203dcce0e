/*
 * Lays out a section's feed as pages, one Group per buildPage call. Each call picks a forced
 * template, the numbered template, a single album or cover item, or the best template scored by
 * chooseGroup, falling back to the single-item template if nothing fits. It numbers the group
 * after the preceding pages and returns it with every item it used, which the caller removes
 * before calling again. chooseGroup also takes at most one due inline pagebox out of the caller's
 * mutable list. buildFranchiseGroups runs the same steps over a franchise item's children and
 * labels each page with its position in the franchise.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import toolbox.screenHeight
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.gui.lazyDimensionPixelSizeForResources
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdManager
import flipboard.service.FeedItemHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLogger
import res.BoolRes
import res.DimenRes
import app.startup.CrashReporter

object SectionLayout {
    /**
     * Each log call below uses the base tag alone when this logger is the main one, and otherwise
     * the base tag followed by this logger's name.
     */
    private val log = FlipLogger.create("templates")
    /**
     * This single-item template serves ad pages and is also the fallback for albums, section
     * covers, unfilled numbered layouts and pages no other template fits.
     */
    @JvmStatic
    val adTemplate: SectionPageTemplate = SectionPageTemplates.backupTemplate

    /**
     * Builds a placeholder image item tagged with the section's service so that the ad page has an
     * item to lay out, then attaches the ad holder to the group.
     */
    @JvmStatic
    fun createAdGroup(section: Section, ad: AdManager.AdHolder): Group {
        val item = FeedItem()
        item.type = "image"
        item.service = section.service
        return Group(section, adTemplate, item, Group.GroupType.AD).apply { adHolder = ad }
    }

    /**
     * Unlike createAdGroup, this marks the group REGULAR and sets no ad holder, so the ad item is
     * laid out like ordinary content.
     */
    @JvmStatic
    fun createAdGroupFromItem(section: Section, adItem: FeedItem): Group = Group(section, adTemplate, adItem, Group.GroupType.REGULAR)

    /**
     * Choose the highest scoring allowed template for the next page.
     *
     * @param items           Items to consider in this group
     * @param lookAhead       How many further pages to score before choosing
     */
    private fun chooseGroup(section: Section, items: List<FeedItem>, precedingGroups: List<Group>,
                            remainingPageboxes: MutableList<SidebarGroup>, columnWidth: Int, height: Int, isPortrait: Boolean,
                            lookAhead: Int, allowProgressiveLayout: Boolean): Group? {
        var maxGroup: Group? = null
        val templates = getAllowedTemplates(section, precedingGroups)
        // This is the number of pages already placed, which is also the index of the page being
        // built. With 3 preceding pages, pageboxes with pageIndex 3 or lower are due and pageIndex
        // 4 is not.
        val pageboxCutoff = precedingGroups.size
        // Use the first inline pagebox that is due by this page
        var activePagebox: SidebarGroup? = null
        var lastWasPagebox = false
        // Once a pagebox is active, every later one is skipped, so the first due one in list order
        // wins. lastWasPagebox therefore ends up true only when that winner is an EDU module.
        for (pageboxIndex in remainingPageboxes.indices) {
            if (activePagebox != null) {
                continue
            }
            val pagebox = remainingPageboxes[pageboxIndex]
            val hints = pagebox.pageboxHints
            if (hints != null && hints.pageIndex <= pageboxCutoff && pagebox.showInline) {
                lastWasPagebox = SidebarGroup.RenderHints.EDU_MODULES.contains(hints.type)
                // An empty pagebox is passed over unless it is an EDU module, which is taken even
                // with no items.
                if (!pagebox.hasItems() && !lastWasPagebox) {
                    continue
                }
                activePagebox = pagebox
            }
        }
        // An EDU pagebox takes the whole page with no template scoring. Any other active pagebox
        // is handed to every candidate template's Group instead.
        if (activePagebox != null && lastWasPagebox) {
            maxGroup = Group(section, activePagebox)
        } else {
            // These are penalty weights by distance, where index 0 is the previous page. The loop
            // below stops one level short of the array's length, so on phones only pages 1 to 3
            // back are checked, with weights 50, 15 and 5.
            val numActiveLevels = if (FlipboardManager.instance.isTabletMode) intArrayOf(500, 100, 120, 400, 10) else intArrayOf(50, 15, 5, 5)
            for (template in templates) {
                // A template that needs more items than remain is never tried.
                if (template.numberOfItems > items.size) {
                    if (log.isEnabled) {
                        Log.d(if (log === FlipLogger.main) FlipLogger.baseTag else "${FlipLogger.baseTag}: ${log.name}",
                                "Can't try ${template.name}, not enough items")
                    }
                    continue
                }
                if (template.maxFrequency > 0) {
                    // Skip templates already used within the most recent pages their max frequency covers
                    val numPagesForMaxFrequency = Math.min(Math.ceil((1 / template.maxFrequency).toDouble()).toInt(), precedingGroups.size - 1)
                    val firstIndexExcluded = precedingGroups.size - numPagesForMaxFrequency + 1
                    val recentGroups = (precedingGroups.size - 1 downTo firstIndexExcluded).map { precedingGroups[it] }
                    if (recentGroups.any { it.template === template }) {
                        if (log.isEnabled) {
                            Log.d(if (log === FlipLogger.main) FlipLogger.baseTag else "${FlipLogger.baseTag}: ${log.name}",
                                    "Can't try ${template.name}, it was excluded because it was overused")
                        }
                        continue
                    }
                }
                val group = Group(section, template, items, activePagebox, isPortrait, columnWidth, height, allowProgressiveLayout)
                if (log.isEnabled) {
                    Log.d(if (log === FlipLogger.main) FlipLogger.baseTag else "${FlipLogger.baseTag}: ${log.name}",
                            "Trying ${template.name} with ${items.size} items left. Initial score is ${group.score}")
                }
                // On phones, each caption character adds 100 points when the single-item template
                // is used. A 40-character caption therefore adds 4000.
                if (FlipboardManager.instance.isNotTablet && group.template == adTemplate && group.items.firstOrNull()?.captionText != null) {
                    // Boost ad templates that also have a caption
                    val captionBonus = group.items.firstOrNull()?.captionText?.length ?: 0
                    group.score += captionBonus * 100
                }
                // Take away a little bit of score for having too many of the same layout recently
                for (i in precedingGroups.size - 1 downTo 0) {
                    val otherGroup = precedingGroups[i]
                    val levelIndex = precedingGroups.size - i
                    if (levelIndex == numActiveLevels.size) {
                        break
                    }
                    // Check each type represented in this template against the existing layout to see how many we've got
                    for (layoutType in template.types) {
                        for (otherType in otherGroup.template.types) {
                            if (layoutType == otherType) {
                                group.score -= numActiveLevels[levelIndex - 1] / template.types.size
                            }
                        }
                    }
                }
                // Look-ahead works on copies: the items this group uses are removed, the group is
                // appended to the history and its pagebox is dropped. The best following page is
                // then scored with one fewer level. From buildPage's default of 1, the next page
                // is scored without further look-ahead.
                if (lookAhead > 0) {
                    if (log.isEnabled) {
                        Log.d(if (log === FlipLogger.main) FlipLogger.baseTag else "${FlipLogger.baseTag}: ${log.name}",
                                "Score for ${template.name} without looking ahead: ${group.score}")
                    }
                    val availableItems = ArrayList(items)
                    availableItems.removeAll(group.items)
                    // Recursively score the following page and add its score to this choice
                    var lookAheadLayouts: ArrayList<Group> = ArrayList(precedingGroups.size + 1)
                    lookAheadLayouts.addAll(precedingGroups)
                    lookAheadLayouts.add(group)
                    val lookAheadPageboxes = ArrayList(remainingPageboxes)
                    group.pagebox?.let { lookAheadPageboxes.remove(it) }
                    if (log.isEnabled) {
                        Log.d(if (log === FlipLogger.main) FlipLogger.baseTag else "${FlipLogger.baseTag}: ${log.name}",
                                "Looking ahead $lookAhead pages")
                    }
                    val scoreOnLookAhead = chooseGroup(section, availableItems, lookAheadLayouts, lookAheadPageboxes, columnWidth, height, isPortrait, lookAhead - 1, allowProgressiveLayout)
                    if (scoreOnLookAhead != null) {
                        group.score += scoreOnLookAhead.score
                        if (log.isEnabled) {
                            Log.d(if (log === FlipLogger.main) FlipLogger.baseTag else "${FlipLogger.baseTag}: ${log.name}",
                                    "Score for ${template.name} after looking ahead: ${group.score}")
                        }
                    } else if (log.isEnabled) {
                        Log.d(if (log === FlipLogger.main) FlipLogger.baseTag else "${FlipLogger.baseTag}: ${log.name}",
                                "Nothing to look ahead to for ${template.name}")
                    }
                }
                // The strict comparison keeps the earlier template on a tie, so the order of the
                // template list breaks ties.
                if (maxGroup == null || maxGroup.score < group.score) {
                    maxGroup = group
                }
            }
        }

        // The due pagebox is removed from the list that was passed in, so the next call moves on
        // to later pageboxes. During look-ahead this list is only a copy.
        if (activePagebox != null) {
            remainingPageboxes.remove(activePagebox)
        }
        return maxGroup
    }

    /**
     * For a given list of items, greedily choose what page configuration we should use next (a Group + the items it used).
     */
    @JvmStatic
    fun buildPage(section: Section, items: List<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>,
                  preferredColumnCount: Int, height: Int, allowProgressiveLayout: Boolean): Pair<Group?, List<FeedItem>> {
        // With no items there is nothing to lay out, so no group is returned and no items are
        // consumed.
        if (items.isEmpty()) {
            if (items.isNotEmpty()) {
                CrashReporter.reportThrowable(IllegalStateException("Brand safety checks caused potential section loading issue"), "There are ${items.size} non-brand safe items. Section EOF: ${section.isEOF}. There are ${precedingGroups.size} pages.")
            }
            return Pair(null, listOf())
        }
        // Section padding is subtracted once here, so every template sees only the usable height.
        val adjustedHeight = height - paddingValue
        val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        var maxGroup: Group?

        // 0. If a template is forced, just return a layout with that template
        val forced = forcedTemplate
        // A forced template is used only when enough items remain; otherwise normal selection
        // runs. A forced page returns early and gets no display number.
        if (forced != null && forced.numberOfItems <= items.size) {
            maxGroup = Group(section, forced, items, null, isPortrait, preferredColumnCount, adjustedHeight, allowProgressiveLayout)
            return Pair(maxGroup, flattenItems(maxGroup))
        }

        // 1. Check if this is a numbered section
        // Currently no validation of the number of available items
        if (section.meta.numbered) {
            maxGroup = Group(section, numberedTemplate, items, null, isPortrait, preferredColumnCount, adjustedHeight, allowProgressiveLayout)
        } else {
            // 2. Check if first item is an album
            val firstItem = items[0]
            maxGroup = null
            // An album or section cover gets a page of its own, holding only that first item, in
            // the single-item template.
            if (firstItem.isAlbum() || firstItem.isSectionCover) {
                maxGroup = Group(section, adTemplate, firstItem, Group.GroupType.REGULAR)
            }

            // 3. If we didn't match an album, score all layout configurations to see which is best
            if (maxGroup == null) {
                val defaultLookAhead = 1
                // A null result here means every template was skipped and no EDU pagebox was due.
                maxGroup = chooseGroup(section, items, precedingGroups, pageboxes, preferredColumnCount, adjustedHeight, isPortrait, defaultLookAhead, allowProgressiveLayout)
            }
        }

        if (maxGroup != null) {
            // The walk back stops at the most recent group with a display number. A group starting
            // at 4 with 3 items covers 4 to 6, so pageStartingIndex becomes 4 + 2 = 6 and this
            // group starts at 7. With no numbered group before it, numbering starts at 1. The
            // fallback group below is given no number here.
            var pageStartingIndex = 0
            var i = precedingGroups.size - 1
            while (i >= 0 && pageStartingIndex == 0) {
                val previousGroup = precedingGroups[i]

                if (previousGroup.firstItemDisplayNumber > 0) {
                    val itemCount = if (previousGroup.items.size > 0) previousGroup.items.size - 1 else 0
                    pageStartingIndex = previousGroup.firstItemDisplayNumber + itemCount
                }
                i--
            }

            // add 1 since the number starts at 1 instead of 0.
            maxGroup.firstItemDisplayNumber = pageStartingIndex + 1
        }

        // If no template matched, fall back to the ad template with the first item
        if (maxGroup == null) {
            maxGroup = Group(section, adTemplate, items.first(), Group.GroupType.REGULAR)
        }

        // List items are returned along with the items they refer to.
        val allItems = flattenItems(maxGroup)

        // Item scores are recomputed here only for logging, against the template's areas for the
        // current screen size. They do not change the group's score.
        if (log.isEnabled) {
            val screenWidth = android.content.res.Resources.getSystem().displayMetrics.widthPixels
            val screenHeight = screenHeight()
            val areas = maxGroup.template.getAreas(isPortrait)
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.baseTag else "${FlipLogger.baseTag}: ${log.name}",
                        "template: ${maxGroup.template.name} - ${maxGroup.template.description}")
            }
            for (i in 0..maxGroup.items.size - 1) {
                val reasonBuilder = StringBuilder()
                val item = maxGroup.items.get(i)
                val tileScore = Group.computeItemScore(screenWidth, screenHeight, areas[i], section, item, isPortrait, reasonBuilder)
                if (log.isEnabled) {
                    Log.d(if (log === FlipLogger.main) FlipLogger.baseTag else "${FlipLogger.baseTag}: ${log.name}",
                            "item score: ${item.hashCode()}, $tileScore, ${item.type}, ${item.id}, ${item.title}, $reasonBuilder")
                }
            }
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.baseTag else "${FlipLogger.baseTag}: ${log.name}",
                        "group score: ${maxGroup.score}")
            }
        }

        return Pair(maxGroup, allItems)
    }

    /**
     * A list item is returned along with the items it refers to.
     * Callers remove only the returned items from what remains.
     */
    private fun flattenItems(maxGroup: Group): List<FeedItem> {
        // The order is kept: each list item comes first, followed directly by the items it refers
        // to.
        val allItems = ArrayList<FeedItem>()

        for (singleItem in maxGroup.items) {
            if (singleItem.isType("list")) {
                allItems.add(singleItem)
                singleItem.referredByItems?.let {
                    allItems.addAll(it)
                }
            } else {
                allItems.add(singleItem)
            }
        }

        return allItems
    }

    /**
     * Turns a franchise item's children into one or more pages. A matching preferred layout style
     * puts all remaining children on a single special page. Otherwise buildPage runs repeatedly
     * with no pageboxes until every child is used. Each page then carries franchise metadata.
     */
    @JvmStatic
    fun buildFranchiseGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>, columnWidth: Int, height: Int): List<Group> {
        val groups = mutableListOf<Group>()
        val items = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        // Muted children are left off the pages, but every child, muted or not, gets the franchise
        // item as its parent group.
        franchiseItem.items?.forEach { item ->
            if (!section.isMuted(item)) {
                // In an owner's cover-stories section, the owner's own liked activity items are
                // shown unwrapped. If unwrapping yields null, the original item is kept.
                if ("likes" == franchiseItem.groupType && item.isActivityItem() && section.isCoverStories && section.isOwnerId(item.userid)) {
                    // use the unwrapped item for the owner's own likes
                    items.add(FeedItemHelper.unwrapActivityItem(item) ?: item)
                } else {
                    items.add(item)
                }
            }
            item.parentGroup = franchiseItem
        }

        while (items.isNotEmpty()) {
            val group: Group?
            val isEqualStack = franchiseItem.groupRenderHints?.preferredLayoutStyle == "equalStack"
            val hasJustVideos = items.all { it.isVideo }
            // A party page needs the equalStack style, videos only, and at least as many items as
            // the party template holds. The special layouts always pass portrait and progressive
            // layout as true.
            val isValidPartyList = isEqualStack && hasJustVideos && items.size >= SectionPageTemplates.party3Template.numberOfItems
            val isValidThreeUpCover = franchiseItem.groupRenderHints?.preferredLayoutStyle == "threeUpCover" && items.size >= SectionPageTemplates.homeFeedCoverTemplate.numberOfItems
            val isValidFourUpGrid = franchiseItem.groupRenderHints?.preferredLayoutStyle == "fourUpGrid" && items.size >= SectionPageTemplates.pillarsTemplate.numberOfItems

            if (isValidPartyList) {
                group = Group(section, SectionPageTemplates.party3Template, items, null, true, columnWidth, height, true)
                // Clear list so that we break out of loop
                items.clear()
            } else if (isValidThreeUpCover) {
                group = Group(section, SectionPageTemplates.homeFeedCoverTemplate, items, null, true, columnWidth, height, true)
                // Clear list so that we break out of loop
                items.clear()
            } else if (isValidFourUpGrid) {
                group = Group(section, SectionPageTemplates.pillarsTemplate, items, null, true, columnWidth, height, true)
                // Clear list so that we break out of loop
                items.clear()
            } else {
                // Otherwise build regular pages from the remaining items
                val (buildPageGroup, buildPageItems) = buildPage(section, items, precedingGroups, mutableListOf(), columnWidth, height, true)
                group = buildPageGroup
                items.removeAll(buildPageItems) // Remove used items
            }

            // pageInFranchise is read before the add, so pages are numbered from 0.
            if (group != null) {
                val franchisePageArgs = FranchisePageArgs(franchiseItem)
                franchisePageArgs.title = franchiseItem.title
                franchiseItem.detailSectionLink?.let {
                    franchisePageArgs.remoteId = it.remoteid
                    franchisePageArgs.footerTitle = it.title
                }
                franchisePageArgs.pageInFranchise = groups.size
                group.franchiseMeta = franchisePageArgs
                group.openMeasurementVerification = franchiseItem.flintAd?.vendor_verification_scripts
                groups.add(group)
            }
        }

        // backfill
        groups.forEach {
            // The total is known only after every page is built, so it is filled in afterwards for
            // all of them.
            it.franchiseMeta?.totalPagesInFranchise = groups.size
        }

        return groups
    }

    /**
     * Both getters build a new Group on every access.
     */
    val loadingGroup: Group
        get() = Group(Group.GroupType.LOADING)
    val noContentGroup: Group
        get() = Group(Group.GroupType.NO_CONTENT)

    /**
     * The padding resource is looked up lazily, on first use, rather than when the object is
     * created.
     */
    private val paddingValue: Int by FlipboardManager.instance.resources.lazyDimensionPixelSizeForResources(DimenRes.sectionPadding)

    /**
     * The numbered template differs from the single-item template only on tablets where the
     * useNumberedTemplate resource is true.
     */
    val numberedTemplate: SectionPageTemplate = if (!FlipboardManager.instance.isNotTablet) {
        if (FlipboardManager.instance.resources.getBoolean(BoolRes.useNumberedTemplate)) {
            SectionPageTemplates.nytMostEmailedTemplate
        } else adTemplate
    } else {
        adTemplate
    }

    private fun getAllowedTemplates(section: Section, precedingGroups: List<Group>): List<SectionPageTemplate> {
        // These services skip the first-page and ad-template filters below and always get the
        // backup template alone.
        if (section.service == "bluesky" || section.service == "pixelfed" || section.service == "mastodon") {
            // Only the backup template is allowed for these services.
            return listOf(SectionPageTemplates.backupTemplate)
        }
        val isNyTimesFeed = section.pinnedItemId == "nytimes" || section.pinnedItemId == "ft"
        val excludeAdTemplate = isNyTimesFeed && FlipboardManager.instance.isTabletMode
        return SectionPageTemplates.templates.filter {
            // On the first page, only templates allowed as a first page for this kind of feed are
            // kept.
            !((precedingGroups.isEmpty() && !it.isAllowedAsFirstPage(isNyTimesFeed))
                    || (excludeAdTemplate && it === adTemplate)) // No ad template on NYTimes/FT tablet pages
        }
    }

    /**
     * Only the picker dialog changes this value, and it is held only in memory, so it lasts for
     * the life of the process.
     */
    var forcedTemplate: SectionPageTemplate? = null
        private set

    /**
     * The dialog lists "(Not forced)" first and then every template name. A pick is mapped back to
     * the first template with that name. The callback receives the chosen label, including "(Not
     * forced)".
     */
    fun showTemplatePicker(context: Context, onSelected: Function1<String, Unit>) {
        val adapter = mutableListOf<String>()
        adapter.add("(Not forced)")
        adapter.addAll(SectionPageTemplates.allTemplates.map { it.name })
        val names = adapter.toTypedArray()

        MaterialAlertDialogBuilder(context)
                .setTitle("Force section template\n(applies until app killed)")
                .setItems(names) { _, it ->
                    val name = names[it]
                    forcedTemplate = if (name == "(Not forced)") null else SectionPageTemplates.allTemplates.firstOrNull { it.name == name }
                    onSelected.invoke(name)
                }
                .show()
    }
}

/** The ad holder of an ad page, or null. */
val Group.ad: AdManager.AdHolder?
    get() = adHolder as? AdManager.AdHolder
