/*
 * Regroups a feed item's children in place: image children that share a gallery key are merged
 * into one "album" item, other children pass through, and video children without a customizer URL
 * get their h264URL as that URL. galleryKey supplies the grouping key and prefers galleryId over
 * galleryTitle.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

/**
 * If the gallery items have renderHints to suggest a layout, preserve that layout for the subset of items this
 * [FeedItem] is about.
 */
fun groupGalleryItems(item: FeedItem) {
    val groupedItems = mutableListOf<FeedItem>()
    // Holds only non-null keys, because a key is added just after its album is built, so children
    // with a null key are never skipped.
    val existingGalleryKeys = mutableListOf<String?>()
    val childItems = item.items
    childItems?.forEach { child ->
        val childGalleryKey = galleryKey(child)
        // A child whose key already produced an album is dropped, because that album's filter took
        // every image child with the key, including ones further down the list.
        when {
            !existingGalleryKeys.contains(childGalleryKey) -> {
                when {
                    child.isImage() && childGalleryKey != null -> {
                        val galleryItems = FeedItem("album")
                        galleryItems.adHolder = item.adHolder
                        // Example: children A, B, C with keys g, null, g, where A and C are
                        // images, give [album of A and C, B]; C is skipped when its turn comes.
                        val albumItems = childItems.filter {
                            it.isImage() && galleryKey(it) == childGalleryKey
                        }
                        galleryItems.items = albumItems
                        // For a galleryLayout of three entries and a galleryLayoutBoxIndex of 1,
                        // only the second entry is kept; an index outside the list leaves it
                        // empty.
                        galleryItems.items?.forEach {
                            // The subset of gallery items in this [FeedItem] get a customizer filtered just to the layout for them.
                            it.customizer?.customizations?.itemRenderHints?.let { hints ->
                                hints.galleryLayout = hints.galleryLayout?.filterIndexed { index, _ ->
                                    index == hints.galleryLayoutBoxIndex
                                }
                            }
                            it.adHolder = item.adHolder
                        }

                        existingGalleryKeys.add(childGalleryKey)
                        groupedItems.add(galleryItems)
                    }
                    else -> {
                        groupedItems.add(child)
                    }
                }
            }
        }
        // Runs for every child, including those folded into an album or skipped by the grouping
        // above.
        if (child.isVideo && child.customizer?.url == null) {
            when (child.customizer) {
                null -> child.customizer = FeedItemCustomizer(child.h264URL, null, null)
                else -> child.customizer?.url = child.h264URL
            }
        }
    }
    // With no children, items becomes an empty list rather than null.
    item.items = groupedItems
}

fun galleryKey(item: FeedItem): String? = item.customizer?.customizations?.itemRenderHints?.galleryId
    ?: item.customizer?.customizations?.itemRenderHints?.galleryTitle
