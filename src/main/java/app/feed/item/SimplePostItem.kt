/*
 * A plain PostItem that only reorders the constructor arguments and adds no behavior.
 */
package app.feed.item

class SimplePostItem<T>(
    core: ItemCore<T>,
    author: Author2,
    postItemCore: PostItemCore<T>,
    sourceUrl: String,
    openUrl: String
) : PostItem<T>(core, sourceUrl, openUrl, author, postItemCore)
