package items

// The checked item model under the names some screens import it by; each is the one class in
// app.feed.item.

typealias ContentItem<T> = app.feed.item.MediaItem<T>

typealias VideoItem<T> = app.feed.item.VideoItem<T>

typealias ValidSectionItem<T> = app.feed.item.SectionItem<T>
