package flipboard.io

import flipboard.model.FeedSection

/** Favorites (value) and opt-outs as the server sent them, with their version; cached as JSON. */
class FavoritesWithVersion(val value: List<FeedSection>?, val optOut: List<FeedSection>?, val version: Int)
