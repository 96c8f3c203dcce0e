package flipboard.gui.section.item

/** Section pages hold their item views under this name. */
typealias SectionViewHolder = CarouselPage
