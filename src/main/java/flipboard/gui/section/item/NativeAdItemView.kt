package flipboard.gui.section.item

/** The native ad item view of section pages. */
typealias NativeAdItemView = AdItemView3
