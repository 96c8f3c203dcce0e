/*
 * Wraps an existing feed item with ad content, reusing its core and URLs.
 */
package app.feed.item

class NativeAdItem<T, R>(
    val item: BaseItem<T>,
    val content: R,
    override val label: String?,
    val clickTrackingUrls: List<String>
) : BaseItem<T>("native-ad", item.core, item.sourceUrl, item.openUrl)
