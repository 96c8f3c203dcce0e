/*
 * Row model with carousel media items, their section id and view type.
 */
package flipboard.tv

import flipboard.model.FeedItem
import app.feed.item.MediaItem

internal class CarouselItemRow(
    val items: List<MediaItem<FeedItem>>,
    val sectionId: String,
    viewType: HomeContentAdapter.Companion.ViewType
) : RowItem(viewType)
