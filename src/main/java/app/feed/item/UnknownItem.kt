/*
 * Feed item that tags its core with a fixed synthetic unknown-type string.
 */
package app.feed.item

class UnknownItem<T>(core: ItemCore<T>, sourceUrl: String, openUrl: String):
    BaseItem<T>("synthetic-client-unknown-item-type", core, sourceUrl, openUrl)
