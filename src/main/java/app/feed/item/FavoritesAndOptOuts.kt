package app.feed.item

/**
 * An activity entry: what [author] did (favorited, opted out of) to the [subject] item.
 */
class FavoritesAndOptOuts<T>(
    core: ItemCore<T>,
    val author: Author2,
    val subject: Item2<T>,
) : Item2<T>("activity", core), Authored by author
