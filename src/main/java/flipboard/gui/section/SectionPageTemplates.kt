package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/**
 * A section page has a set of possible layouts, called templates, which are defined in this file.
 */
object SectionPageTemplates {

    /**
     * The whole page is one area, 0 to 1 on both axes. It is marked fallback, as are Head and both
     * Power picture layouts.
     */
    @JvmField
    val backupTemplate = SectionPageTemplate(
            "Backup",
            "Backup 1up layout",
            listOf("1up"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 1f, true, true)
            ),
            fallback = true,
            hasConversations = true
    )

    /**
     * Two stacked halves: the second area starts at 0.5, where the first one's 0.5 span ends, so
     * together they cover the page.
     */
    @JvmField
    val doubleTeamTemplate = SectionPageTemplate(
            "Double Team",
            "2up layout",
            listOf("2up, halves"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.5f),
                    SectionPageTemplate.Area(0f, 0.5f, 1f, 0.5f)
            ),
            hasConversations = true
    )

    /**
     * 0.33333334 and 0.6666667 are the float values of 1/3 and 2/3. The three rows meet at those
     * offsets and add up to about 1. exactAreas repeats the same three rows with extra flags set.
     */
    @JvmField
    val party3Template = SectionPageTemplate(
            "Party of 3",
            "3up even split",
            listOf("3up, halves"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.33333334f),
                    SectionPageTemplate.Area(0f, 0.33333334f, 1f, 0.33333334f),
                    SectionPageTemplate.Area(0f, 0.6666667f, 1f, 0.33333334f)
            ),
            exactAreas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.33333334f, false, false, true),
                    SectionPageTemplate.Area(0f, 0.33333334f, 1f, 0.33333334f, false, false, true),
                    SectionPageTemplate.Area(0f, 0.6666667f, 1f, 0.33333334f, false, false, true)
            ),
            hasConversations = true
    )

    /**
     * areas form a 2x2 grid of quarter cells. exactAreas instead splits the page into four
     * full-height columns 0.25 wide, starting at 0, 0.25, 0.5 and 0.75. The width must exceed 550
     * dp to pass templatesForSize.
     */
    val pillarsTemplate = SectionPageTemplate(
            "Pillars",
            "4up layout, all portrait",
            listOf("4up"),
            minWidthDp = 550,
            minPortraitItemLayoutPct = 0.25f,
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.5f, 0.5f),
                    SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.5f),
                    SectionPageTemplate.Area(0f, 0.5f, 0.5f, 0.5f),
                    SectionPageTemplate.Area(0.5f, 0.5f, 0.5f, 0.5f)
            ),
            exactAreas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.25f, 1f, false, false, true),
                    SectionPageTemplate.Area(0.25f, 0f, 0.25f, 1f, false, false, true),
                    SectionPageTemplate.Area(0.5f, 0f, 0.25f, 1f, false, false, true),
                    SectionPageTemplate.Area(0.75f, 0f, 0.25f, 1f, false, false, true)
            )
    )

    /**
     * The top area takes 0.65 and the bottom one starts at 0.65 with the remaining 0.35, so no gap
     * or overlap is left.
     */
    val unevenTeamTemplate = SectionPageTemplate(
            "Uneven team",
            "2up layout",
            listOf("2up"),
            minWidthDp = 550,
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.65f, true),
                    SectionPageTemplate.Area(0f, 0.65f, 1f, 0.35f)
            ),
            onlyWithNewAdapter = true
    )

    /**
     * Only this list is searched by templatesForSize. homeFeedCoverTemplate and
     * nytMostEmailedTemplate are kept out of it and appear only in allTemplates. Templates
     * referenced here must be declared above this property, because object properties initialize
     * top to bottom and one declared later would still be null here. Area order need not follow
     * screen position: in Tweetie the first area is the right column at x 0.5.
     */
    @JvmField
    val templates = listOf(
            backupTemplate,
            doubleTeamTemplate,
            party3Template,
            unevenTeamTemplate,
            SectionPageTemplate(
                    "Winning",
                    "2up layout",
                    listOf("2up"),
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.55f),
                            SectionPageTemplate.Area(0f, 0.55f, 1f, 0.45f)
                    )
            ),
            SectionPageTemplate(
                    "Narrow team",
                    "2up layout for portrait items",
                    listOf("narrow"),
                    minWidthDp = 550,
                    minPortraitItemLayoutPct = 0.25f,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.5f, 1f),
                            SectionPageTemplate.Area(0.5f, 0f, 0.5f, 1f)
                    )
            ),
            SectionPageTemplate(
                    "Head",
                    "3up with main item",
                    listOf("3up, halves"),
                    minWidthDp = 550,
                    hasConversations = true,
                    fallback = true,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.5f, true),
                            SectionPageTemplate.Area(0f, 0.5f, 0.5f, 0.5f),
                            SectionPageTemplate.Area(0.5f, 0.5f, 0.5f, 0.5f)
                    )
            ),
            SectionPageTemplate(
                    "Power picture",
                    "3up",
                    listOf("hugeLeft"),
                    minWidthDp = 550,
                    hasConversations = true,
                    fallback = true,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.7f, true),
                            SectionPageTemplate.Area(0f, 0.7f, 0.5f, 0.3f),
                            SectionPageTemplate.Area(0.5f, 0.7f, 0.5f, 0.3f)
                    )
            ),
            SectionPageTemplate(
                    "Power picture, right",
                    "3up",
                    listOf("3up"),
                    minWidthDp = 550,
                    hasConversations = true,
                    fallback = true,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.6f, true),
                            SectionPageTemplate.Area(0f, 0.6f, 0.6f, 0.4f),
                            SectionPageTemplate.Area(0.6f, 0.6f, 0.4f, 0.4f)
                    )
            ),
            SectionPageTemplate(
                    "Trio",
                    "3up, one bigger two smaller",
                    listOf("3up, thirds"),
                    minWidthDp = 320,
                    hasConversations = true,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.5f),
                            SectionPageTemplate.Area(0f, 0.5f, 1f, 0.25f),
                            SectionPageTemplate.Area(0f, 0.75f, 1f, 0.25f)
                    ),
                    exactAreas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.4f, 1f, false, false, true),
                            SectionPageTemplate.Area(0.4f, 0f, 0.6f, 0.5f, false, false, true),
                            SectionPageTemplate.Area(0.4f, 0.5f, 0.6f, 0.5f, false, false, true)
                    )
            ),
            SectionPageTemplate(
                    "Trio alt",
                    "3up, 1 landscape 2 portrait split in portrait",
                    listOf("3up"),
                    minWidthDp = 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.4f, true),
                            SectionPageTemplate.Area(0f, 0.4f, 0.5f, 0.6f),
                            SectionPageTemplate.Area(0.5f, 0.4f, 0.5f, 0.6f)
                    ),
                    exactAreas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.33333334f, 1f, false, false, true),
                            SectionPageTemplate.Area(0.33333334f, 0f, 0.33333334f, 1f, false, false, true),
                            SectionPageTemplate.Area(0.6666667f, 0f, 0.33333334f, 1f, false, false, true)
                    )
            ),
            SectionPageTemplate(
                    "Tempo",
                    "4up layout, 2 square",
                    listOf("4up"),
                    minWidthDp = 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.5f, 0.6666667f),
                            SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.6f),
                            SectionPageTemplate.Area(0f, 0.6666667f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.4f)
                    ),
                    exactAreas = listOf(
                            SectionPageTemplate.Area(
                                    0f,
                                    0f,
                                    0.33333334f,
                                    1f,
                                    false,
                                    false,
                                    true
                            ),
                            SectionPageTemplate.Area(0.33333334f, 0f, 0.33333334f, 1f, false, false, true),
                            SectionPageTemplate.Area(0.6666667f, 0f, 0.33333334f, 0.5f, false, false, true),
                            SectionPageTemplate.Area(0.6666667f, 0.5f, 0.33333334f, 0.5f, false, false, true)
                    )
            ),
            pillarsTemplate,
            SectionPageTemplate(
                    "ZigZag",
                    "4up layout",
                    listOf("4up"),
                    minWidthDp = 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.6f, 0.5f),
                            SectionPageTemplate.Area(0.6f, 0f, 0.4f, 0.5f),
                            SectionPageTemplate.Area(0f, 0.5f, 0.4f, 0.5f),
                            SectionPageTemplate.Area(0.4f, 0.5f, 0.6f, 0.5f)
                    )
            ),
            SectionPageTemplate(
                    "Tweetie",
                    "status item layout",
                    listOf("status"),
                    minWidthDp = 550,
                    hasConversations = true,
                    hasSocialCards = true,
                    areas = listOf(
                            SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.7f),
                            SectionPageTemplate.Area(0f, 0f, 0.5f, 0.35f),
                            SectionPageTemplate.Area(0f, 0.35f, 0.5f, 0.35f),
                            SectionPageTemplate.Area(0f, 0.7f, 1f, 0.3f)
                    ),
                    exactAreas = listOf(
                            SectionPageTemplate.Area(0.65f, 0f, 0.35f, 1f, false, false, true),
                            SectionPageTemplate.Area(0f, 0f, 0.65f, 0.33333334f, false, false, true),
                            SectionPageTemplate.Area(0f, 0.33333334f, 0.65f, 0.33333334f, false, false, true),
                            SectionPageTemplate.Area(0f, 0.6666667f, 0.65f, 0.33333334f, false, false, true)
                    )

            ),
            SectionPageTemplate(
                    "Adagio",
                    "5up layout, 4 square",
                    listOf("5up"),
                    minWidthDp = 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.33333334f),
                            SectionPageTemplate.Area(0f, 0.33333334f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0.5f, 0.33333334f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0f, 0.6666667f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0.5f, 0.6666667f, 0.5f, 0.33333334f)
                    )
            ),
            SectionPageTemplate(
                    "Sixes",
                    "6up layout, all square",
                    listOf("6up"),
                    minWidthDp = 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0f, 0.33333334f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0.5f, 0.33333334f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0f, 0.6666667f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0.5f, 0.6666667f, 0.5f, 0.33333334f)
                    )
            )

    )

    /**
     * Returns the templates whose size limits strictly enclose the given size in dp.
     */
    @JvmStatic
    fun templatesForSize(widthDp: Int, heightDp: Int): List<SectionPageTemplate> {
        // filter keeps list order, so results come back in the order of templates. If no template
        // fits the size, an empty list is returned.
        return templates
                .filter {
                    // All four bounds are strict. At widthDp 550, every template with minWidthDp =
                    // 550 is dropped; at 551 they are kept.
                    widthDp > it.minWidthDp &&
                            widthDp < it.maxWidthDp &&
                            heightDp > it.minHeightDp &&
                            heightDp < it.maxHeightDp
                }
    }

    /**
     * This template is not in templates, so size filtering never returns it. It is reachable only
     * directly or through allTemplates.
     */
    @JvmField
    val homeFeedCoverTemplate = SectionPageTemplate(
            "Home Feed Cover Side By Side",
            "1 huge item with two side-by-side items",
            listOf("3up"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.6f),
                    SectionPageTemplate.Area(0f, 0.6f, 0.5f, 0.4f),
                    SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.4f)
            ),
            onlyWithNewAdapter = true
    )

    /**
     * Ten areas in two columns of five rows, each 0.2 tall at 0, 0.2, 0.4, 0.6 and 0.8. The left
     * column is listed first, then the right. Like homeFeedCoverTemplate, it is excluded from
     * templates.
     */
    @JvmField
    val nytMostEmailedTemplate = SectionPageTemplate(
            "NYTMostEmailed",
            "10 up 2x5 partitioned equally",
            listOf("10up"),
            minWidthDp = 550,
            areas = listOf(
                    SectionPageTemplate.Area(0.0f, 0.0f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.0f, 0.2f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.0f, 0.4f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.0f, 0.6f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.0f, 0.8f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.5f, 0.0f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.5f, 0.2f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.5f, 0.4f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.5f, 0.8f, 0.5f, 0.2f)
            )
    )

    /**
     * This must stay below the three properties it concatenates; placed above them, it would read
     * them before they are set. The order is templates, then the home feed cover, then
     * NYTMostEmailed.
     */
    val allTemplates = templates + homeFeedCoverTemplate + nytMostEmailedTemplate
    const val maxVisibleCount = 8

    /** The one-area (whole page) template of a page showing a single item. */
    @JvmStatic
    fun singleItemTemplate(): SectionPageTemplate = backupTemplate

    /** The template numbered sections are laid out with: ten equal areas, numbered in order. */
    @JvmStatic
    fun numberedPageTemplate(): SectionPageTemplate = nytMostEmailedTemplate

    /** The page shown at the end of the loaded pages while more items load. */
    @JvmStatic
    fun createLoadingGroup(): Group = Group(Group.GroupType.LOADING)

    /** The page closing a feed that has nothing more to load. */
    @JvmStatic
    fun createEndOfFeedGroup(): Group = Group(Group.GroupType.NO_CONTENT)

    /**
     * The best scoring page for the first of [items] on a [width] x [height] px page: each template
     * that fits the size (the single item one when none does), except [excludedTemplates], is filled
     * with the leading items and scored. Returns the page, or null without items, and the items it holds.
     */
    @JvmStatic
    fun createNextGroup(section: flipboard.service.Section, items: List<flipboard.model.FeedItem>, previousGroups: List<Group>, excludedTemplates: MutableList<SectionPageTemplate>, width: Int, height: Int, allowProgressiveLayout: Boolean): Pair<Group?, List<flipboard.model.FeedItem>> {
        if (items.isEmpty() || width <= 0 || height <= 0) {
            return Pair(null, emptyList())
        }
        val density = flipboard.service.FlipboardManager.instance.appResources.displayMetrics.density
        val isPortrait = height >= width
        val lastTemplate = previousGroups.lastOrNull()?.template
        val candidates = (templatesForSize((width / density).toInt(), (height / density).toInt()) - excludedTemplates)
                .filter { it.numberOfItems <= items.size && it != lastTemplate }
                .ifEmpty { listOf(singleItemTemplate()) }
        val best = candidates
                .map { Group(section, it, items, null, isPortrait, width, height, allowProgressiveLayout) }
                .maxByOrNull { it.score / it.items.size.coerceAtLeast(1) }
        return Pair(best, best?.items?.toList() ?: emptyList())
    }

    /**
     * The pages of a group item: its children laid out page after page with [createNextGroup],
     * following [previousGroups].
     */
    @JvmStatic
    fun createGroupPages(section: flipboard.service.Section, groupItem: flipboard.model.FeedItem, previousGroups: List<Group>, width: Int, height: Int): List<Group> {
        val pages = mutableListOf<Group>()
        var remaining = groupItem.items?.toList() ?: emptyList()
        while (remaining.isNotEmpty()) {
            val (page, placed) = createNextGroup(section, remaining, previousGroups + pages, ArrayList(), width, height, false)
            if (page == null || placed.isEmpty()) {
                break
            }
            pages.add(page)
            remaining = remaining - placed.toSet()
        }
        return pages
    }
}
