/*
 * Adds optional source and open URLs to every sealed feed item subtype.
 */
package app.feed.item

sealed class BaseItem<T>(type: String, core: ItemCore<T>, val sourceUrl: String?, val openUrl: String?):
    Item2<T>(type, core)
