package flipboard.gui.section.item

/**
 * An item view of a section page that carries its own action (social) bar: it shows [item] in
 * [view], is bound like a page item and can move its image down below a header.
 */
interface ItemSocialBar : CarouselPage {
    fun isExpandable(): Boolean

    /** Moves the item's image down by [topMargin] px; false when the view has no image to move. */
    fun setImageTopMargin(topMargin: Int): Boolean
}
