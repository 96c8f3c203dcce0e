package flipboard.model

/**
 * The layout of one section page: the areas (fractions of the page, 0 to 1 on both axes) its
 * items fill, in portrait and, when given, landscape ([exactAreas]), and the limits on where the
 * paginator may use it.
 */
class SectionPageTemplate @JvmOverloads constructor(
    val name: String,
    val description: String,
    val types: List<String>,
    val areas: List<Area>,
    val exactAreas: List<Area>? = null,
    val fallback: Boolean = false,
    val hasConversations: Boolean = false,
    val minWidthDp: Int = 0,
    val maxWidthDp: Int = Int.MAX_VALUE,
    val minHeightDp: Int = 0,
    val maxHeightDp: Int = Int.MAX_VALUE,
    val minPortraitItemLayoutPct: Float = 0f,
    val onlyWithNewAdapter: Boolean = false,
    val hasSocialCards: Boolean = false,
    /** At most one page in 1 / maxFrequency may use this template; 0 means no limit. */
    val maxFrequency: Float = 0f,
    val allowOverlayLogo: Boolean = false
) {
    val numberOfItems: Int
        get() = areas.size

    /** A feed's first page uses no fallback template, except in the NYT and FT feeds. */
    fun isAllowedAsFirstPage(isNyTimesFeed: Boolean): Boolean = isNyTimesFeed || !fallback

    fun getAreas(landscape: Boolean): List<Area> = if (landscape && exactAreas != null) exactAreas else areas

    fun toDebugString(): String =
        "$name ($description) types=$types items=$numberOfItems width=$minWidthDp..$maxWidthDp height=$minHeightDp..$maxHeightDp"

    /**
     * One item's place on the page. Full bleed areas run to the page edges (under the header) in
     * that orientation.
     */
    class Area @JvmOverloads constructor(
        private val x: Float,
        private val y: Float,
        private val width: Float,
        private val height: Float,
        val fullBleedPortrait: Boolean = false,
        val fullBleedLandscape: Boolean = false,
        val exact: Boolean = false
    ) {
        fun getX(landscape: Boolean): Float = x
        fun getY(landscape: Boolean): Float = y
        fun getWidth(landscape: Boolean): Float = width
        fun getHeight(landscape: Boolean): Float = height
    }
}
