package validitem

/** The checked item model ([app.feed.item.Item2]) under the name the view history imports. */
typealias Item<T> = app.feed.item.Item2<T>
