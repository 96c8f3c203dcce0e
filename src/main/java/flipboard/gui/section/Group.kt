package flipboard.gui.section

import flipboard.model.FeedItem

/** One page of a section feed: the items laid out on it together. */
class Group {
    @JvmField
    val items: MutableList<FeedItem> = ArrayList()

    /** The page was checked for brand safety around an ad slot (AdManager marks the pages it targets). */
    @JvmField
    var isBrandSafetyOk: Boolean = false
}
