package flipboard.gui.section

import flipboard.gui.section.item.CarouselPage

/** The item views a section page lays out (built by SectionViewAdapter.createItemView). */
typealias FeedItemView = CarouselPage
