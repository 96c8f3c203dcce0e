/*
 * Wraps an inflated follow-discovery list as a carousel page. `bind` stores the section and the
 * wrapped feed item and passes both to the list view. When the page becomes visible with an item
 * bound, it reports a "pageboxList" impression to the listener and records the current time on the
 * section's metadata. Before `bind`, `getItem` is null, so the lateinit section is never read.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ek.PageLifecycle
import res.LayoutIds
import app.feed.item.ItemRef
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.PageEventListener
import flipboard.gui.section.item.CarouselPage
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section

class FollowDiscoveryItem(context: Context, parent: ViewGroup?) : CarouselPage,
    PageLifecycle {
    /**
     * The list is inflated with the parent for layout params but not attached; the carousel
     * receives it through `getView`.
     */
    private val listView = LayoutInflater.from(context)
        .inflate(LayoutIds.follow_discovery_list, parent, false) as FollowDiscoveryListView
    private lateinit var section: Section
    private var item: ItemRef<FeedItem>? = null
    var listener: PageEventListener? = null

    fun setPageEventListener(listener: PageEventListener?) {
        this.listener = listener
    }

    override fun bind(previousSection: Section?, sectionParam: Section, item: FeedItem) {
        section = sectionParam
        // The result of `toValidItem` is cast to `ItemRef` and kept so `getItem` can return its
        // wrapped feed item.
        val itemWrapper = item.toValidItem() as ItemRef<FeedItem>
        this.item = itemWrapper
        listView.bind(sectionParam, itemWrapper)
    }

    fun isExpandable(): Boolean {
        return false
    }

    fun handlesMethod(method: Int): Boolean {
        return false
    }

    override fun getView(): View {
        return listView
    }

    override fun getItem(): FeedItem? {
        return item?.feedItem
    }

    /**
     * Returns `isParentShown` unchanged. Tracking and the timestamp happen only when the page is
     * shown and an item has been bound.
     */
    override fun onPageVisibilityChanged(isParentShown: Boolean): Boolean {
        val currentItem = getItem()

        if (currentItem != null && isParentShown) {
            // The impression index comes from the item's insert index.
            listener?.trackPageboxImpression(
                section,
                currentItem,
                type = "pageboxList",
                subtype = "recommended_topics",
                index = currentItem.itemInsertIndex
            )

            // Wall-clock milliseconds, stored on the section metadata each time the page is shown.
            section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        return isParentShown
    }
}
