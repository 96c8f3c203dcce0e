package flipboard.gui.section.item

/** The MRAID ad view a section page shows; the ad holder keeps it between pages. */
typealias MraidAdItemView = MraidAdCardView
