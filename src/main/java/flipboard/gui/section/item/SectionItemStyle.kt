package flipboard.gui.section.item

/**
 * How a discovery module lays out its items: side by side in a scrolling carousel, or as a grid.
 */
enum class SectionItemStyle {
    CAROUSEL,
    GRID
}
