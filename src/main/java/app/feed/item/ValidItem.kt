package app.feed.item

/**
 * The checked item model is called ValidItem in the feed code: it is [Item2].
 */
typealias ValidItem<T> = Item2<T>
