package app.feed.item

/**
 * Marks an item whose media is square, so its card frames the picture 1:1 instead of 16:9.
 */
interface SquareItem
