package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/**
 * The layouts of a section's favorite cover page: one item alone, three items (one large over two
 * side by side), or a discovery module under the item it goes with.
 */
object FavoriteCoverTemplates {
    @JvmField
    val singleItem = SectionPageTemplate(
            "Favorite cover 1up",
            "favorite cover with one item",
            listOf("1up"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 1f, true, true)
            )
    )

    @JvmField
    val threeItems = SectionPageTemplate(
            "Favorite cover 3up",
            "favorite cover, one huge item with two side-by-side items",
            listOf("3up"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.6f, true),
                    SectionPageTemplate.Area(0f, 0.6f, 0.5f, 0.4f),
                    SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.4f)
            )
    )

    private val discoModTemplate = SectionPageTemplate(
            "Favorite cover disco mod",
            "favorite cover, one item over a discovery module",
            listOf("2up"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.5f, true),
                    SectionPageTemplate.Area(0f, 0.5f, 1f, 0.5f)
            )
    )

    /** The item first, then the discovery module below it. */
    @JvmStatic
    fun discoMod(): SectionPageTemplate = discoModTemplate

    /** Every favorite cover template, to find one again by name. */
    @JvmStatic
    val all: List<SectionPageTemplate>
        get() = listOf(singleItem, threeItems, discoModTemplate)
}
