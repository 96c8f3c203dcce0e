package flipboard.gui.section

import flipboard.model.FeedItem

/** One page of a section feed: the items laid out on it together. */
class Group {
    @JvmField
    val items: MutableList<FeedItem> = ArrayList()
}
