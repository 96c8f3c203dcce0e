package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/**
 * The layouts of a section's favorite cover (its first page): one item, three items, or a disco
 * module with the item it goes with.
 */
object FavoriteCoverTemplates {
    @JvmField
    val singleItem = SectionPageTemplate(
            "Favorite Cover 1",
            "Favorite cover with one item",
            listOf("1up"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 1f, true, true)
            )
    )

    /** One large item on top with two side by side below. */
    @JvmField
    val threeItems = SectionPageTemplate(
            "Favorite Cover 3",
            "Favorite cover with one large and two small items",
            listOf("3up"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.6f, true, true),
                    SectionPageTemplate.Area(0f, 0.6f, 0.5f, 0.4f),
                    SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.4f)
            )
    )

    /** The item on top and the disco module below it. */
    @JvmStatic
    fun discoMod(): SectionPageTemplate = SectionPageTemplate(
            "Favorite Cover Disco",
            "Favorite cover with an item and a disco module",
            listOf("2up"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.5f, true, true),
                    SectionPageTemplate.Area(0f, 0.5f, 1f, 0.5f)
            )
    )
}
