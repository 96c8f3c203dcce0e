package flipboard.gui.section

import android.os.Parcel
import android.os.Parcelable
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import json.JsonUtil

/**
 * One page of a section feed: the template it is laid out with and the items laid out on it
 * together, one per template area in order. A page built for a template is scored by how well its
 * items fit their areas; the paginator keeps the best scoring one.
 */
class Group private constructor(
    val section: Section?,
    val template: SectionPageTemplate,
    val pageType: GroupType,
    /** An inline pagebox (a sidebar group) shown on this page, or null. */
    val pagebox: SidebarGroup?
) : Parcelable {
    @JvmField
    val items: MutableList<FeedItem> = ArrayList()

    /** The page was checked for brand safety around an ad slot (AdManager marks the pages it targets). */
    @JvmField
    var isBrandSafetyOk: Boolean = false

    var score = 0

    /** The number shown on the first item of a numbered page (1 based); 0 when not numbered. */
    var firstItemDisplayNumber = 0

    var hideHeader = false

    /** Set on the pages of a franchise (a group item laid out over several pages). */
    var franchiseMeta: FranchisePageArgs? = null

    /** The ad's Open Measurement verification scripts, when this page carries an ad. */
    var openMeasurementVerification: Any? = null

    /** The ad holder (AdManager.AdHolder) of an ad page, or null. */
    @JvmField
    var adHolder: Any? = null

    val isPageboxUsed: Boolean
        get() = pagebox != null

    /**
     * A page for [template] holding the first items of [items] (as many as it has areas), scored
     * on the page size [width] x [height].
     */
    constructor(
        section: Section,
        template: SectionPageTemplate,
        items: List<FeedItem>,
        pagebox: SidebarGroup?,
        isPortrait: Boolean,
        width: Int,
        height: Int,
        allowProgressiveLayout: Boolean
    ) : this(section, template, GroupType.REGULAR, pagebox) {
        val areas = template.getAreas(!isPortrait)
        for (i in 0 until minOf(areas.size, items.size)) {
            this.items.add(items[i])
            score += computeItemScore(width, height, areas[i], section, items[i], isPortrait, null)
        }
    }

    /** A page holding the single [item]. */
    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, type: GroupType) : this(section, template, type, null) {
        items.add(item)
    }

    /** A page of [type] holding [items] as they are (a favorite cover). */
    constructor(section: Section?, template: SectionPageTemplate, items: List<FeedItem>, type: GroupType) : this(section, template, type, null) {
        this.items.addAll(items)
    }

    /** An empty placeholder page (loading, no content). */
    constructor(type: GroupType) : this(null, SectionPageTemplates.backupTemplate, type, null)

    /** A page showing only the [pagebox]. */
    constructor(section: Section, pagebox: SidebarGroup) : this(section, SectionPageTemplates.backupTemplate, GroupType.REGULAR, pagebox)

    enum class GroupType {
        REGULAR,
        FAVORITE_COVER,
        LOADING,
        AD,
        NO_CONTENT
    }

    override fun describeContents(): Int = 0

    /**
     * A page is saved as its section's remote id, its template's name, its type and its items as
     * JSON; its pagebox is not kept.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(section?.remoteId)
        dest.writeString(template.name)
        dest.writeString(pageType.name)
        dest.writeInt(items.size)
        for (item in items) {
            dest.writeString(JsonUtil.toJson(item))
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(source: Parcel): Group {
                val remoteId = source.readString()
                val templateName = source.readString()
                val type = GroupType.valueOf(source.readString() ?: GroupType.REGULAR.name)
                val items = ArrayList<FeedItem>()
                repeat(source.readInt()) {
                    JsonUtil.fromJson(source.readString(), FeedItem::class.java)?.let { items.add(it) }
                }
                val section = remoteId?.let { FlipboardManager.instance.user.findSectionById(it) }
                // A template no longer known (renamed) falls back to the single item template.
                val template = (SectionPageTemplates.allTemplates + FavoriteCoverTemplates.all).firstOrNull { it.name == templateName }
                        ?: SectionPageTemplates.backupTemplate
                return Group(section, template, items, type)
            }

            override fun newArray(size: Int): Array<Group?> = arrayOfNulls(size)
        }

        /**
         * How well [item] fits [area] of a [screenWidth] x [screenHeight] page: items with an image
         * score by how close the image's shape is to the area's and lose score when the image is
         * smaller than the area; items without one prefer small areas. Reasons are appended to
         * [why] when given.
         */
        @JvmStatic
        fun computeItemScore(
            screenWidth: Int,
            screenHeight: Int,
            area: SectionPageTemplate.Area,
            section: Section?,
            item: FeedItem,
            isPortrait: Boolean,
            why: StringBuilder?
        ): Int {
            val landscape = !isPortrait
            val areaWidth = area.getWidth(landscape) * screenWidth
            val areaHeight = area.getHeight(landscape) * screenHeight
            val areaFraction = area.getWidth(landscape) * area.getHeight(landscape)
            val image = item.availableImage
            if (image == null || !image.hasSize() || areaWidth <= 0f || areaHeight <= 0f) {
                why?.append("no image; ")
                return (100 * (1f - areaFraction)).toInt()
            }
            val areaRatio = areaWidth / areaHeight
            val shapeScore = 100 - (Math.abs(Math.log((image.aspectRatio() / areaRatio).toDouble())) * 50).toInt()
            why?.append("shape $shapeScore; ")
            var score = 100 + shapeScore
            if (image.original_width < areaWidth / 2 || image.original_height < areaHeight / 2) {
                why?.append("image too small; ")
                score -= 150
            }
            return score
        }

        /** The same as [computeItemScore], for the score debug overlay. */
        @JvmStatic
        fun score(screenWidth: Int, screenHeight: Int, area: SectionPageTemplate.Area, section: Section?, item: FeedItem, isPortrait: Boolean, why: StringBuilder?): Int =
            computeItemScore(screenWidth, screenHeight, area, section, item, isPortrait, why)
    }
}
