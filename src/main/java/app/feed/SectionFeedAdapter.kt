/*
 * Builds and maintains the rows of a section feed shown in a RecyclerView: it turns incoming feed
 * items into PackageItem rows, inserts ads between them and creates a view holder for each row
 * type. Feed items enter through addFeedItemWithAds, which may hold back compact carousel items or
 * a magazine cover before addFeedItem and appendItems turn them into rows via createViewItem and
 * addItem. flushPendingItems drains those buffers, then appends a header and an actions footer.
 * placeAd, buildBrandSafetyReport and getSourceUrls share findAdInsertIndex, which depends on the
 * ad manager's last placed ad index and on the selection flags that buildBrandSafetyReport sets.
 * Rows added through addItem and appendItems are not notified there, so their callers report them
 * afterwards, and ItemSpacingDecoration reads the same items list to size and paint its bars.
 */
package app.feed

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.Author2
import app.feed.item.Item2
import app.feed.item.ItemCore
import app.feed.item.ItemRef
import app.feed.item.SectionCoverItem
import app.feed.item.SectionItem
import res.ColorRes2
import res.DimenRes
import app.startup.SectionActions
import app.util.addIfNotNull
import util.getThemeColor
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.FloaterManager
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.board.destroyAdResources
import flipboard.gui.board.is300x250Ad
import flipboard.gui.board.is300x600Ad
import flipboard.gui.board.is360x470Ad
import flipboard.gui.board.isBrandSafetyApplicable
import flipboard.gui.section.SectionState
import flipboard.gui.section.item.PackageItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.model.toValidImage
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.Section
import flipboard.space.SubsectionsBarState
import flipboard.util.FlipLogger

class SectionFeedAdapter(
    private val context: Context,
    private val layoutManager: LinearLayoutManager,
    private val adManager: AdManager2,
    private val section: Section,
    private val sectionOverride: Section?,
    private val sectionLinks: List<ValidSectionLink>?,
    private val topicListener: SubsectionsBarState.SavedState?,
    private val actionHandler: SectionActions,
    private val adEventHandler: FeedSectionView.AdEventListener,
    private val nglFeedConfig: NglFeedConfig?,
    private val isCompact: Boolean,
    private val maxSpanCount: Int,
    private val adInsertOffset: Int,
    private val sectionViewUsageTracker: SectionState
) : RecyclerView.Adapter<BaseItemViewHolder>() {
    /**
     * Not attached to any RecyclerView here; whoever attaches it relies on clear() to forget the
     * positions it remembers between draws.
     */
    val decoration = ItemSpacingDecoration()
    /**
     * Backing list of rows in display order, whose indices are adapter positions; any change made
     * from outside must be followed by the matching notify call.
     */
    val items: MutableList<PackageItem> = mutableListOf()
    /**
     * First feed items of a compact feed, held until three arrive or one turns out to be
     * ineligible for the carousel.
     */
    private val pendingItems: MutableList<Item2<FeedItem>> = mutableListOf()

    /**
     * A copy, so callers can iterate without seeing later insertions or removals.
     */
    val itemsSnapshot: List<PackageItem>
        get() = items.toList()

    /**
     * Magazine cover waiting for the next feed item, so mainItemMatched can be worked out before
     * the cover becomes a row.
     */
    private var pendingFeedItem: SectionCoverItem<FeedItem>? = null
    /**
     * True until the compact carousel decision has been made; only clear() sets it back.
     */
    private var isFirstBatch = true
    /**
     * Whether the held magazine cover's main item is the item that followed it; handed to rows
     * built afterwards by createViewItem.
     */
    private var mainItemMatched = false
    /**
     * Row position of the first non-cover item, or -1 before one is added; the 1 to 10 numbering
     * in appendItems counts from here.
     */
    private var firstItemIndex = -1
    /**
     * Height in pixels of a normal divider bar; it is also subtracted from adInsertOffset to get
     * the height limit handed to some view holders.
     */
    val itemSpacing = context.resources.getDimensionPixelSize(DimenRes.item_spacing)

    /**
     * Places one ad row, plus an optional companion row and dividers, at the slot
     * findAdInsertIndex picks, then removes the web view ad rows the ad manager reports for index.
     * Nothing changes when the feed is too short or no slot is found.
     */
    fun placeAd(
        adHolder: AdManager.AdHolder,
        index: Int,
        lastShownItemIndex: Int,
        floatingViewCoordinator: FloaterManager,
        notifyBrandSafetyAdDropped: () -> Unit
    ) {
        // Position of the previously placed ad as kept by the ad manager; where it is used as a
        // list bound, a negative value is raised to 0.
        val lastAdIndex = adManager.getLastPlacedAdIndex()
        val lastIndexTilCurrentAd = adHolder.ad.min_items_before_shown
        val size = items.size

        val ad = adHolder.ad

        // Debug output uses the plain app tag for the default logger and the app tag plus this
        // logger's name otherwise; the same pattern repeats throughout.
        if (LOG.isEnabled) {
            Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                    "[${section.title}] trying to place ad (lastPlacedAdIndex = $lastAdIndex, lastShownItemIndex = $lastShownItemIndex, minItemsBeforeShown = $lastIndexTilCurrentAd, size = $size)")
        }

        // Only tries when the rows since the last ad could reach the ad's minimum. Example: last
        // ad at 10, minimum 8 and 17 rows give 18 > 17, so nothing is placed.
        if (lastAdIndex + lastIndexTilCurrentAd <= size) {
            var insertIndex = findAdInsertIndex(lastShownItemIndex, ad)

            if (insertIndex == -1) {
                // no ad safe item found within the ad insertion range
                if (AdHelper.isBrandSafetyEnabled() && ad.isBrandSafetyApplicable()) {
                    if (LOG.isEnabled) {
                        Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                "Brand Safety ad can't not be placed, as next insert index ${1 + lastShownItemIndex} has past the ad insertion range")
                    }

                    // The callback only fires for brand-safety ads; other ads without a slot are
                    // dropped silently.
                    notifyBrandSafetyAdDropped()
                }
                // don't place ad
            } else {
                // findAdInsertIndex returns one past a found row, so insertIndex is at least 1 and
                // the row before it exists; the row after it is null at the end of the feed.
                val beforeItem: PackageItem = items[insertIndex - 1]
                val afterItem = items.getOrNull(insertIndex)

                val item = ad.item

                // number of items shown since the last placed ad
                var slots = 0
                // Sums the feed items each row represents between the last ad and the slot, so a
                // row holding several items counts them all.
                for (packageItem in items.subList(lastAdIndex.coerceAtLeast(0), insertIndex)) {
                    slots += packageItem.numberOfItems
                }

                val adItem = buildAdItem(adHolder)
                // Drift is how far placement overshot the ad's minimum. Example: rows holding 2, 3
                // and 4 items give 9 slots; with a minimum of 8 the drift is 1.
                adItem.adDrift = slots - lastIndexTilCurrentAd
                adManager.onItemShown()

                // Two full-width rows must not touch, so a divider is inserted first and the ad
                // moves down one position.
                if (beforeItem.fullWidth && adItem.fullWidth) {
                    items.add(insertIndex, DividerPackageItem())
                    notifyItemInserted(insertIndex)
                    insertIndex += 1
                }

                items.add(insertIndex, adItem)
                notifyItemInserted(insertIndex)
                if (LOG.isEnabled) {
                    Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                            "[${section.title}] + $insertIndex (${adItem.javaClass.simpleName} - ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${item?.type} | content item type: ${item?.refersTo?.type})")
                }
                // Tracks the last row of the ad block, the companion if there is one, so the
                // trailing divider check looks at the right row.
                var lastAdItem: PackageItem = adItem
                var nextIndex = insertIndex + 1

                // Add a second item for dfp companion ads
                ad.dfp_companion_ad?.also {
                    val companionItem = buildAdItem(it)
                    lastAdItem = companionItem

                    items.add(nextIndex, companionItem)
                    if (LOG.isEnabled) {
                        Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                "[${section.title}] + $nextIndex (${companionItem.javaClass.simpleName} - ad type: ${it.ad.ad_type} / ${it.ad.sub_type} | item type: ${it.ad.item?.type} | content item type: ${it.ad.item?.refersTo?.type})")
                    }
                    // Notifies the companion's position, then advances nextIndex past it.
                    notifyItemInserted(nextIndex++)
                }

                // Mirrors the leading divider: a full-width ad block followed by a full-width row
                // gets a divider after it.
                if (lastAdItem.fullWidth && afterItem != null && afterItem.fullWidth) {
                    items.add(nextIndex, DividerPackageItem())
                    notifyItemInserted(nextIndex)
                }

                // Remove the web view ads reported by the ad manager, along with their floating views
                adManager.getWebViewAdIndices(index).takeIf { it.isNotEmpty() }?.let { indices ->
                    indices.map { items[it] }.filterIsInstance<AdItem2<*>>().forEach { item ->
                        floatingViewCoordinator.removeFloater(item.adHolder.ad.position)
                        // Floating views and ad resources are released only for reported positions
                        // that hold ad rows; rows of other kinds at those positions are removed
                        // without this cleanup.
                        item.adHolder.destroyAdResources()
                    }

                    removeItemsAt(indices)
                }
            }
        } else {
            if (LOG.isEnabled) {
                Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                        "[${section.title}] not enough items in feed to place ad")
            }
        }
    }

    /**
     * Returns the adapter position where an ad may go, or -1. Walking from the last ad, it adds up
     * each row's numberOfItems; once the sum reaches the section's pacing, each Selectable row is
     * a candidate for the slot right after it. Example: pacing 5 and rows holding 1, 3 and 1 items
     * give sums 1, 4 and 5, so the third row qualifies. A candidate is passed over when it and the
     * next row are both checked, when the slot is not past lastShownItemIndex, or, for
     * brand-safety ads with brand safety on, when the row is not selected.
     */
    private fun findAdInsertIndex(lastShownItemIndex: Int, ad: Ad? = null): Int {
        val logTag = if (ad != null) "Placing Ad" else "Requesting Ad"
        val lastAdIndex = adManager.getLastPlacedAdIndex()
        val adFrequency = adManager.getAdPacing(section.remoteId)

        var itemCount = 0
        for (index in lastAdIndex.coerceAtLeast(0) until getItemCount()) {
            val packageItem = items[index]
            itemCount += packageItem.numberOfItems

            // Rows that are not Selectable still add to the count but are never followed directly
            // by an ad.
            if (packageItem is Selectable) {
                if (itemCount < adFrequency) {
                    if (LOG.isEnabled) {
                        Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                "[${section.title}] [$logTag] found ad safe item at $index, current count: $itemCount")
                    }
                } else {
                    // We've found an item past the ad frequency; an ad can't be placed between two items of a group
                    val nextItem = items.getOrNull(index + 1)
                    // Both rows checked means they belong to one group, which an ad must not
                    // split.
                    val insideGroup = (packageItem as? Checkable)?.isChecked == true && (nextItem as? Checkable)?.isChecked == true
                    if (insideGroup) {
                        if (LOG.isEnabled) {
                            Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                    "[${section.title}] [$logTag] found ad safe item at $index, cannot place ad at ${index + 1} because it's inside a group")
                        }
                    } else {
                        // Slots up to lastShownItemIndex are rejected; only positions beyond it
                        // are returned, and the count keeps growing so later rows can still
                        // qualify.
                        if (index + 1 > lastShownItemIndex) {
                            if (AdHelper.isBrandSafetyEnabled()) {
                                // a brand safety ad is only placed after a selected item
                                if (ad?.isBrandSafetyApplicable() == true && !packageItem.isSelected()) {
                                    if (LOG.isEnabled) {
                                        Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                                "[${section.title}] [$logTag] found ad safe item at $index, cannot place ad at ${index + 1} because it is outside of ad insertion range")
                                    }
                                    continue
                                }
                            }

                            if (LOG.isEnabled) {
                                Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                        "[${section.title}] [$logTag] found ad safe item at $index, current count: $itemCount (now eligible to place ad at ${index + 1})")
                            }
                            return index + 1
                        } else {
                            if (LOG.isEnabled) {
                                Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                        "[${section.title}] [$logTag] found ad safe item at $index, cannot place ad at ${index + 1} because user has seen up to $lastShownItemIndex")
                            }
                        }
                    }
                }
            }
        }

        return -1
    }

    /**
     * Chooses the row type for an ad by checking, in order: missing, invalid or no-ad content; a
     * floating persistent video; fixed container sizes with a ready view; DFP native; sponsored
     * storyboard; other native content that is not a magazine; VAST. Anything else becomes a no-ad
     * row.
     */
    private fun buildAdItem(adHolder: AdManager.AdHolder): AdItem2<AdManager.AdHolder> {
        val ad = adHolder.ad
        val adItem = ad.item
        val floatingHolder = adHolder.adViewHolder

        if (adItem == null || !ad.isValid || ad.isNoAd) {
            if (LOG.isEnabled) {
                Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                        "[${section.title}] ad is 'no-ad' or invalid")
            }
            return AdNoAdPackageItem(adHolder)
        }

        if (floatingHolder != null && (adItem.isVast() && AdManager2.isPersistentVideoSupported() ||
                        (ad.isDfpPersistentVideo && AdManager2.isDfpPersistentVideoEnabled))) {
            // show the ad holder as a floating view
            return AdShadowItem(adHolder)
        }

        // Fixed-size formats and full-bleed MRAID use the container row only once the holder has a
        // view; without one they fall through to the later checks.
        val containerDimensions = ad.is300x250Ad() || ad.is300x600Ad() || ad.is360x470Ad() || adItem.isMraidFullBleed
        val isNativeAd = adItem.isNativeAd && adItem.dfpUnifiedNativeAd != null

        return when {
            containerDimensions && adHolder.view != null -> AdPackageItem(adHolder)
            isNativeAd -> AdNativeDfpPackageItem(adHolder)
            adItem.isSponsoredStoryboard -> NativeStoryboardAdItem(adHolder)
            // Native items whose sub type is magazine skip this branch and can only match the VAST
            // check or become no-ad.
            adItem.isNativeAd && ad.sub_type != "magazine" -> AdItem(adHolder)
            adItem.isVast() -> AdItem3(adHolder)
            else -> {
                if (LOG.isEnabled) {
                    Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                            "[${section.title}] unsupported ad (ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${adItem.type} | content item type: ${adItem.refersTo?.type})")
                }
                // The ad object itself is rewritten to no-ad, so the change is seen by anything
                // else holding this Ad.
                ad.ad_type = "no-ad"
                AdNoAdPackageItem(adHolder)
            }
        }
    }

    /**
     * Removes rows at the given positions together with the dividers that would be left dangling.
     * Example: rows A, X, D, B with index 1 drop D and then X, leaving A, B; rows A, D, X, D, B
     * with index 2 drop X and then the D before it, leaving A, D, B.
     */
    fun removeItemsAt(indices: Set<Int>) {
        // Indices are handled in descending order. Indices at or past the current size are skipped.
        // Neighbouring divider rows are removed along with their row.
        indices.sortedDescending().forEach {
            // Verify the item is still within the range of actual items
            if (it < items.size) {
                // Both neighbours are read before anything is removed.
                val itemBefore = items.getOrNull(it - 1)
                val itemAt = items.getOrNull(it + 1)
                if (itemBefore != null && itemBefore !is DividerPackageItem &&
                        itemAt is DividerPackageItem) {
                    // The trailing divider goes only when the row before is a real row; if a
                    // divider comes before, that one goes instead and the trailing one stays to
                    // separate the neighbours.
                    items.removeAt(it + 1)
                    if (LOG.isEnabled) {
                        Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                "[${section.title}] - ${it + 1} (removing DividerItem)")
                    }
                    notifyItemRemoved(it + 1)
                }

                val item = items.removeAt(it)
                if (LOG.isEnabled) {
                    Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                            "[${section.title}] - $it (removing ${item.javaClass.simpleName})")
                }
                notifyItemRemoved(it)

                // Remove the divider in front of the removed item
                if (itemBefore != null && itemBefore is DividerPackageItem) {
                    // The trailing divider was left in place in this case, so position it - 1 has
                    // not shifted.
                    items.removeAt(it - 1)
                    if (LOG.isEnabled) {
                        Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                "[${section.title}] - ${it - 1} (removing DividerItem)")
                    }
                    notifyItemRemoved(it - 1)
                }
            }
        }
    }

    /**
     * Entry point for each arriving feed item. Muted items are dropped, compact feeds skip cover
     * rows and buffer their first items for a carousel, magazine covers are held back, and any
     * other item first releases the held cover and then adds itself.
     */
    fun addFeedItemWithAds(feedItem: Item2<FeedItem>) {
        if (section.isMuted(feedItem.body)) {
            // don't add if muted item
            return
        }

        if (isCompact && !section.isDynamicFeedToday && feedItem is SectionCoverItem<*>) {
            // section cover items are not added as rows in compact feeds

        } else if (isCompact && isFirstBatch && pendingItems.size < 3) {
            // buffer the first 3 items to show them as a carousel if possible
            pendingItems.add(feedItem)

            // Eligibility is checked on each item as it arrives, and one ineligible item sends
            // every buffered item out as a separate row. Example: items 1 and 2 eligible, item 3
            // not, so all three become cards and buffering ends.
            if (CarouselCoverItem.isEligible(feedItem)) {
                // check if we can show a carousel
                if (pendingItems.size == 3) {
                    val size = items.size
                    // The three buffered items become a single carousel row.
                    addItem(CarouselCoverItem(pendingItems.toList()))
                    notifyItemInserted(size)
                    isFirstBatch = false
                    pendingItems.clear()
                }
            } else {
                // carousel is not possible, add the individual items as cards
                pendingItems.forEach(this@SectionFeedAdapter::addFeedItem)
                pendingItems.clear()
                isFirstBatch = false
            }
        } else if (section.isMagazine && feedItem is SectionCoverItem<*>) {
            // the cover item is held back until the next item arrives
            pendingFeedItem = feedItem as SectionCoverItem<FeedItem>
        } else {
            val oldPending = pendingFeedItem
            if (oldPending != null) {
                // Compares the cover's main item id with the label of the item that follows; the
                // flag keeps its value for later rows until the next held cover recomputes it or
                // clear() resets it.
                mainItemMatched = oldPending.body.mainItem?.id == feedItem.label

                addFeedItem(oldPending)
            }

            pendingFeedItem = null
            addFeedItem(feedItem)
        }
    }

    /**
     * Inserts one row at a given position, defaulting to Large size; nothing happens when
     * createViewItem yields no row, such as a cover item in a compact feed that is not the today
     * feed.
     */
    fun insertItem(item: Item2<FeedItem>, index: Int) {
        val view = createViewItem(item.size ?: Item2.Size.Large, item)
        if (view != null) {
            items.add(index, view)
            notifyItemInserted(index)
            LOG.debug("Successfully inserted an item at $index.")
        }
    }

    /**
     * Turns both buffers into plain rows, adds the section header if a non-compact feed is still
     * empty, then appends the actions footer when allowed.
     */
    fun flushPendingItems() {
        pendingFeedItem?.let(this::addFeedItem)
        pendingFeedItem = null

        if (pendingItems.isNotEmpty()) {
            pendingItems.forEach(this:: addFeedItem)
            pendingItems.clear()
        }

        // Covers a feed where nothing was added; addFeedItem adds this header itself when the
        // first row goes in.
        if (items.size == 0 && !isCompact) {
            if (addSectionHeader(sectionOverride ?: section) > 0) {
                notifyItemInserted(0)
            }
        }

        addPackageActions()
    }

    /**
     * Appends the rows for one feed item to container and returns how many rows went in, for the
     * caller's range notification. A group that is not empty becomes a carousel row, a single
     * franchise row, or a header, member rows and a see-more row; any other item becomes one row,
     * numbered if configured. Every call here passes items as container, so addItem and
     * container.add append to the same list.
     */
    private fun appendItems(container: MutableList<PackageItem>, feedItem: Item2<FeedItem>): Int {
        // insert dynamic group for collections
        if (feedItem is ItemRef<*> && !(feedItem as ItemRef<FeedItem>).isEmpty) {
            val dynamicGroup = feedItem as ItemRef<FeedItem>
            val cards = dynamicGroup.items.filterIsInstance<SectionItem<FeedItem>>()

            // Two or more section cards in a carousel group collapse into one row; a single card
            // does so only in the today feed.
            if (cards.size > 1 && dynamicGroup.type == "carousel") {
                container.add(FranchiseCarouselItem(dynamicGroup, cards))
                return 1
            } else if (cards.size == 1 && section.isDynamicFeedToday) {
                // dynamic collection of just one item = franchise item
                container.add(FranchiseItem(dynamicGroup, cards.first()))
                return 1
            }

            // group header?
            var count = 0
            val groupHeader = dynamicGroup.groupHeader
            if (!groupHeader.isNullOrBlank()) {
                if (LOG.isEnabled) {
                    Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                            "[${section.title}] + ${container.size} (GroupHeader: ${dynamicGroup.groupHeader})")
                }
                container.add(GroupHeaderItem(dynamicGroup))
                count++
            }

            // Numbers advance only for members that produced a row, so muted or skipped members
            // leave no gap.
            val numbered = dynamicGroup.isNumbered
            var nextNumber = 1
            for ((i, feedItem) in dynamicGroup.items.withIndex()) {
                val muted = section.isMuted(feedItem.body)
                if (!muted) {
                    // Size falls back from the member's own size to the group's, then Large for
                    // the member at index 0 and Small for the rest.
                    val size = feedItem.size ?: dynamicGroup.size ?: if (i == 0) Item2.Size.Large else Item2.Size.Small
                    val number = if (numbered) nextNumber else null
                    createViewItem(size, feedItem, dynamicGroup, number)?.let {
                        if (LOG.isEnabled) {
                            Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                    "[${section.title}] + ${container.size} (${it.javaClass.simpleName}${if (it is FeedItemCard<*>) ": ${it.item.type}" else ""})")
                        }
                        // addItem may add a divider as well, so count uses its return value rather
                        // than 1.
                        count += addItem(it) // number of inserted items
                        nextNumber++
                    }
                }
            }

            // add 'See more' item?
            if (dynamicGroup.seeMoreLink != null) {
                container.add(SeeMoreItem(dynamicGroup))
                count++
            }

            return count
        }

        // Recorded once; a cover row that comes first does not start the numbering.
        if (firstItemIndex == -1 && feedItem !is SectionCoverItem<*>) {
            firstItemIndex = container.size
        }

        val numberFirst10Items = nglFeedConfig?.numberFirst10Items ?: false
        // Numbers rows counted from firstItemIndex. Example: with firstItemIndex 2, size 2 gives 1
        // and size 11 gives 10; at size 12 the condition fails and the row is unnumbered.
        val nextNumber = if (numberFirst10Items && firstItemIndex != -1 && container.size < firstItemIndex + 10) {
            container.size + 1 - firstItemIndex // 1-10
        } else {
            null
        }

        // With numbering on, the item's own size is ignored.
        val size = if (numberFirst10Items) {
            if (nextNumber != null) Item2.Size.Large else Item2.Size.Small // numbered items are large
        } else {
            feedItem.size ?: Item2.Size.Undefined
        }

        val newItem = createViewItem(size, feedItem, null, nextNumber)
        if (newItem != null) {
            if (LOG.isEnabled) {
                Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                        "[${section.title}] + ${container.size} (${newItem.javaClass.simpleName}${if (newItem is FeedItemCard<*>) ": ${newItem.item.type}" else ""})")
            }
            return addItem(newItem)
        }

        return 0
    }

    /**
     * Returns the number of header items inserted.
     */
    private fun addSectionHeader(section: Section): Int {
        // Checked in priority order: private profile, then topic or rooted board, then community;
        // other sections get no header, and the row is added without notification.
        if (section.isPrivateProfileVisible) {
            if (LOG.isEnabled) {
                Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                        "[${section.title}] + ${items.size} (ProfileFeedHeader)")
            }
            addItem(ProfileHeaderItem())
            return 1
        } else if (section.isTopic || (section.isBoard && !section.isBoardWithoutRoot)) {
            if (LOG.isEnabled) {
                Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                        "[${section.title}] + ${items.size} (TopicFeedHeader)")
            }
            addItem(FeedHeaderTopicItem(sectionOverride, sectionLinks))
            return 1
        } else if (section.isCommunity) {
            if (LOG.isEnabled) {
                Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                        "[${section.title}] + ${items.size} (CommunityFeedHeader)")
            }
            addItem(FeedHeaderCommunityItem())
            return 1
        }

        return 0
    }

    /**
     * Adds a sponsor row only when the section names a sponsored author whose display name is not
     * blank; returns 1 if added, else 0, and leaves notification to the caller.
     */
    private fun addSponsorHeader(section: Section): Int {
        val sponsoredAuthor = section.meta.getSponsoredAuthor()
        if (sponsoredAuthor != null) {
            sponsoredAuthor.authorDisplayName?.takeUnless { it.isBlank() }?.let {
                if (LOG.isEnabled) {
                    Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                            "[${section.title}] + ${items.size} (SponsorHeader)")
                }
                val image = sponsoredAuthor.authorImage?.toValidImage()
                addItem(SponsorHeaderItem(it, image))
                return 1
            }
        }

        return 0
    }

    /**
     * Adds the feed actions item at the end of the feed.
     */
    private fun addPackageActions() {
        val position = items.size

        // The today feed always gets the footer; other feeds only when not compact and shareable.
        val showActions = section.isDynamicFeedToday || (!isCompact && section.meta.canShare)
        if (showActions) {
            addItem(FeedActionsItem(section.isEditionSection))
            notifyItemInserted(position)
            if (LOG.isEnabled) {
                Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                        "[${section.title}] + $position (PackageActions)")
            }
        }
    }

    /**
     * Turns one feed item into rows and notifies the whole inserted range at once. When the feed
     * is still empty it may first add a sponsor header, then either a faux cover or the section
     * header.
     */
    private fun addFeedItem(feedItem: Item2<FeedItem>) {
        //
        // render section header where appropriate
        //

        val start = items.size
        var insertItemRange = 0

        if (start == 0) {
            insertItemRange = addSponsorHeader(section)
        }

        // A faux cover goes first when no section override exists and either an NGL config is
        // present or a magazine's first item is not its own cover. Example: a magazine with no
        // config whose first item is an article gets a synthetic cover followed by the article.
        val shouldAddFauxCover = start == 0 && nglFeedConfig != null
        val needsFauxCover = start == 0 && section.isMagazine && feedItem !is SectionCoverItem<*>
        if (sectionOverride == null && (shouldAddFauxCover || needsFauxCover)) {
            val headerImageURL = nglFeedConfig?.headerImageURL
            val headerImage = if (headerImageURL == null) {
                null
            } else {
                ValidImage.create(null, null, headerImageURL)
            }

            val headerImageAuthorRemoteId = nglFeedConfig?.headerAuthorRemoteId
            val headerAuthorLink = if (headerImageAuthorRemoteId == null) {
                null
            } else {
                ValidSectionLink(headerImageAuthorRemoteId)
            }

            val headerAuthorAvatarURL = nglFeedConfig?.headerAuthorAvatarURL
            val headerAuthorAvatar = if (headerAuthorAvatarURL == null) {
                null
            } else {
                ValidImage.create(null, headerAuthorAvatarURL)
            }

            // A real cover keeps its own fields wherever the config leaves a value null.
            if (feedItem is SectionCoverItem<*>) {
                // patch to show header image
                val coverItem = feedItem as SectionCoverItem<FeedItem>
                val image = headerImage ?: coverItem.image
                val description = nglFeedConfig?.headerDescription ?: coverItem.description
                val modifiedAuthor = coverItem.author.copy(
                        name = nglFeedConfig?.headerAuthorName ?: coverItem.authorName,
                        sectionLink = headerAuthorLink ?: coverItem.authorLink,
                        avatar = headerAuthorAvatar ?: coverItem.authorImage
                )
                insertItemRange += appendItems(items, coverItem.copy(image = image, description = description, author = modifiedAuthor))
            } else {
                val sectionAuthorName = nglFeedConfig?.headerAuthorName ?: section.authorName
                // Cover built from section data, with config values taking precedence where
                // present.
                val sectionCoverItem = SectionCoverItem(
                        ItemCore(
                                "synthetic-section-cover",
                                null,
                                FeedItem().apply { type = "synthetic-section-cover"; authorDisplayName = sectionAuthorName },
                                null,
                                false,
                                null,
                                null,
                                "default",
                                null,
                                null,
                                null,
                                false
                        ),
                        sectionId = section.remoteId,
                        title = section.title ?: "",
                        image = headerImage,
                        imageAttribution = null,
                        description = nglFeedConfig?.headerDescription ?: section.tocSectionForEdit.description,
                        author = Author2(
                                name = sectionAuthorName,
                                sectionLink = headerAuthorLink ?: section.userId?.let { ValidSectionLink(Section.remoteIdOf(it)) },
                                avatar = headerAuthorAvatar ?: section.meta.authorImage?.toValidImage(),
                                username = section.meta.authorUsername
                        ))
                insertItemRange += appendItems(items, sectionCoverItem)
                insertItemRange += appendItems(items, feedItem)
            }
        } else {
            // Without a faux cover, non-compact feeds get the section header ahead of the first
            // row.
            if (start == 0 && !isCompact) {
                insertItemRange += addSectionHeader(sectionOverride ?: section)
            }

            insertItemRange += appendItems(items, feedItem)
        }

        // start is the size before anything was added, so the range covers headers, covers,
        // dividers and item rows together.
        if (insertItemRange > 0) {
            notifyItemRangeInserted(start, insertItemRange)
        }
    }


    /** Adds [item] as a row; answers the rows added (2 when a divider goes before it). */
    fun addItem(item: PackageItem): Int {
        // Does not notify; callers in this class report the change themselves.
        val sizeBefore = items.size
        // Separate two consecutive full-width items with a divider
        if (item.fullWidth) {
            val lastItem = items.lastOrNull()
            if (lastItem != null && lastItem.fullWidth) {
                val dividerItem = DividerPackageItem()
                items.add(dividerItem)
            }
        }
        items.add(item)
        return items.size - sizeBefore
    }

    /**
     * Builds the row for one item through PackageItemFactory, passing the adapter's layout
     * settings and the current mainItemMatched flag; cover items in compact feeds other than the
     * today feed get no row.
     */
    private fun createViewItem(
        size: Item2.Size,
        feedItem: Item2<FeedItem>,
        dynamicGroup: ItemRef<FeedItem>? = null,
        number: Int? = null
    ): PackageItem? {
        if (isCompact && !section.isDynamicFeedToday && feedItem is SectionCoverItem<*>) {
            // no package items for cover items in compact feeds
            return null
        }

        return PackageItemFactory.createPackageItem(
                size,
                feedItem,
                section,
                sectionOverride,
                nglFeedConfig,
                maxSpanCount,
                adInsertOffset,
                dynamicGroup,
                number,
                mainItemMatched)
    }

    /**
     * Returns the first row holding an item with that label, either directly as a card or inside a
     * multi-item row; -1 if none matches.
     */
    fun indexOfItem(itemId: String): Int {
        for ((i, packageItem) in items.withIndex()) {
            if (packageItem is FeedItemCard<*> && packageItem.item.label == itemId) {
                return i
            }
            if (packageItem is ItemListProvider && packageItem.items.any { it.label == itemId }) {
                return i
            }
        }

        return -1
    }

    //
    // ad targeting (brand safety)
    //

    fun buildBrandSafetyReport(nSkippedItems: Int): BrandSafetyTargetingKeys? {
        // collect brand safety tags, keywords, topics and content urls of the items around the next ad

        var selectedItemsCount = 0

        val tags = mutableSetOf<String>()
        val keywords = mutableSetOf<String>()
        val adjacentTopics = mutableSetOf<String>()
        val contentUrls = mutableSetOf<String>()

        // Number of selected rows needed before a report is returned.
        val maxItemCount = AdHelper.adInsertionRangeNgl

        var savedSourceUrl: String? = null
        var adjacentTopicIsBrandSafe: Boolean? = null

        // Searched as if for an ad request, so the brand-safety skip in findAdInsertIndex does not
        // apply; a -1 result makes the scan start at row 0.
        val startIndex = findAdInsertIndex(nSkippedItems)

        if (LOG.isEnabled) {
            Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                    " >>> Brand Safety: Next Ad insert index starts at $startIndex")
        }

        // The scan starts at the row just before the slot, the row an ad would follow.
        for (i in (startIndex - 1).coerceAtLeast(0)..items.lastIndex) {
            val item = items[i]

            if (item is SelectableItem) {
                // next is the next SelectableItem anywhere below, not only the neighbouring row.
                val next = items.drop(i + 1).firstOrNull {
                    it is SelectableItem
                }

                // A row checked together with the next selectable row is part of a group and is
                // neither counted nor selected.
                val isOrphaned = (item as? Checkable)?.isChecked == true && (next as? Checkable)?.isChecked == true

                if (!isOrphaned) {
                    ++selectedItemsCount
                    // Marks the row for findAdInsertIndex, which requires a selected row before a
                    // brand-safety ad.
                    item.setSelected(true)
                    item.forEachItem(3) {
                        tags += it.body.getBrandSafetyTags()
                        keywords += it.body.getBrandSafetyKeywords()
                        adjacentTopics += it.body.getBrandSafetyAdjacentTopics()
                        it.body.sourceURL?.let { sourceUrl ->
                            if (savedSourceUrl == null) {
                                savedSourceUrl = sourceUrl

                                if (it.body.getBrandSafetyTags().isNotEmpty()) {
                                    adjacentTopicIsBrandSafe = it.body.getBrandSafetyTags().contains("b:clean")
                                }
                            }
                        }

                        // determine brand safety targeting keys
                        contentUrls.addIfNotNull(it.body.sourceURL)

                        if (LOG.isEnabled) {
                            Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                    " >>> Brand Safety item at $i: [${it.body.strippedTitle}], tags ${it.body.getBrandSafetyTags()}, keywords ${it.body.getBrandSafetyKeywords()}, adjacent topics ${it.body.getBrandSafetyAdjacentTopics()}, content url ${it.body.sourceURL}")
                        }
                    }

                    // The following selectable row contributes its data too but is neither counted
                    // nor marked selected here.
                    next?.forEachItem(3) {
                        // collect the next selectable item's data as well
                        tags += it.body.getBrandSafetyTags()
                        keywords += it.body.getBrandSafetyKeywords()
                        adjacentTopics += it.body.getBrandSafetyAdjacentTopics()
                        contentUrls.addIfNotNull(it.body.sourceURL)

                        if (selectedItemsCount == maxItemCount) {
                            if (LOG.isEnabled) {
                                Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                                        " >>> Brand Safety item at ${i + 1}: [${it.body.strippedTitle}], tags ${it.body.getBrandSafetyTags()}, keywords ${it.body.getBrandSafetyKeywords()}, adjacent topics ${it.body.getBrandSafetyAdjacentTopics()}, content url ${it.body.sourceURL}")
                            }
                        }
                    }
                }
            }

            // The report is returned as soon as enough rows are selected; if the feed ends first
            // the result is null.
            if (selectedItemsCount >= maxItemCount) {
                if (LOG.isEnabled) {
                    Log.d(if (LOG === FlipLogger.defaultLogger) FlipLogger.appTag else "${FlipLogger.appTag}: ${LOG.name}",
                            " >>> Brand Safety: Next Ad insert index ends at ${i + 1}")
                }
                return BrandSafetyTargetingKeys(tags, keywords, adjacentTopics, contentUrls, savedSourceUrl, adjacentTopicIsBrandSafe)
            }
        }

        return null
    }

    //
    // utils
    //

    fun getFirstVisibleFeedItem(): Item2<FeedItem>? {
        // Positions are clamped into range, so NO_POSITION (-1) becomes 0; the first card or
        // multi-item row in view supplies the item and other rows are skipped.
        if (getItemCount() > 0) {
            val firstVisibleIndex = layoutManager.findFirstVisibleItemPosition().coerceIn(0, getItemCount() - 1)
            val lastVisibleIndex = layoutManager.findLastVisibleItemPosition().coerceIn(0, getItemCount() - 1)
            for (item in items.subList(firstVisibleIndex, lastVisibleIndex + 1)) {
                when (item) {
                    is FeedItemCard<*> -> return item.item
                    is ItemListProvider -> return item.items.firstOrNull()
                    else -> {}
                }
            }
        }

        return null
    }

    /**
     * Returns the completely visible rows widened by buffer on each side and clamped to the list.
     * Example: 10 rows with positions 3 to 5 visible and buffer 2 give rows 1 to 7. The result is
     * a subList backed by items, so structural changes to items invalidate it.
     */
    fun getVisibleItems(buffer: Int = 0): List<PackageItem> {
        var size = items.size
        if (size == 0) {
            return listOf()
        }

        --size
        val firstVisibleIndex = (layoutManager.findFirstCompletelyVisibleItemPosition() - buffer).coerceIn(0, size)
        val lastVisibleIndex = (layoutManager.findLastCompletelyVisibleItemPosition() + buffer).coerceIn(0, size)
        return items.subList(firstVisibleIndex, lastVisibleIndex + 1)
    }

    /**
     * Replaces with a HiddenItem each card whose item equals item or is now muted, storing itemId
     * in the hidden row.
     */
    fun updateItem(itemId: Int, item: FeedItem? = null) {
        for ((i, packageItem) in items.withIndex()) {
            if (packageItem is FeedItemCard<*>) {
                val mutedItem = packageItem.item.body

                if (mutedItem == item || section.isMuted(mutedItem)) {
                    items[i] = HiddenItem(packageItem, itemId)
                    notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Scrolling may settle on full-width rows (SnapScrollExperiment).
     */
    fun isSnapTarget(position: Int): Boolean = items.getOrNull(position)?.fullWidth == true

    /**
     * Only special sections restore rows; each hidden row whose original item is no longer muted
     * gets its original row back in the same position.
     */
    fun restoreHiddenItems() {
        if (section.isSpecial) {
            for ((i, packageItem) in items.withIndex()) {
                if (packageItem is HiddenItem) {
                    val regularItem = packageItem.originalItem
                    if (!section.isMuted(regularItem.item.body)) {
                        // restore item
                        items[i] = regularItem
                        notifyItemChanged(i)
                    }
                }
            }
        }
    }

    /**
     * Collects source URLs from the row before the next ad slot to the end of the feed, flattening
     * selectable rows into their items, and keeps the last maxItemCount. Example: with a limit of
     * 3 and 5 URLs found, the last 3 are returned.
     */
    fun getSourceUrls(nSkippedItems: Int): List<String> {
        val maxItemCount = AdHelper.adInsertionRangeNgl
        val adIndex = findAdInsertIndex(nSkippedItems)

        val _items: List<Item2<FeedItem>?> = items.drop((adIndex - 1).coerceAtLeast(0)).flatMap { item ->
            if (item is SelectableItem) {
                when (item) {
                    is ItemListProvider -> item.items
                    is FeedItemCard<*> -> listOf(item.item)
                    is NativeStoryboardAdItem -> listOf(item.feedItem.toValidItem())
                    else -> listOf()
                }
            } else {
                listOf()
            }
        }

        return _items.mapNotNull { it?.body?.sourceURL }.takeLast(maxItemCount)
    }

    //
    // divider spacing decoration
    //

    inner class ItemSpacingDecoration: RecyclerView.ItemDecoration() {
        /**
         * Bar height used above checked rows instead of itemSpacing.
         */
        private val extraSpacing = context.resources.getDimensionPixelSize(DimenRes.item_spacing_extra)
        private val dividerPaint = Paint().apply { color = context.getThemeColor(ColorRes2.divider) }
        /**
         * Positions drawn without a bar of their own; the row after such a position gets a top
         * bar. Entries persist across draws until clear().
         */
        private val dividedIndices = mutableSetOf<Int>()

        private fun isDividable(item: PackageItem): Boolean {
            return !(item is Checkable && item.isChecked)
        }

        /**
         * A top bar goes above a clickable row that is not full-width when it follows a card,
         * list, ad, hidden, group header, see-more or today header row; the first row gets one
         * unless it is a PackageItemMarker.
         */
        private fun needsTopDivider(item: PackageItem, index: Int): Boolean {
            if (item.fullWidth || !item.clickable) return false

            val previousItem = items.getOrNull(index - 1) ?: return item !is PackageItemMarker

            return previousItem is FeedItemCard<*> || previousItem is ItemListProvider || previousItem is AdItem2<*> ||
                    previousItem is HiddenItem || previousItem is GroupHeaderItem || previousItem is SeeMoreItem ||
                    previousItem is TodayHeaderItem
        }

        /**
         * A bottom bar goes under a selectable row that is not full-width when the next row is
         * full-width; the last row never gets one.
         */
        private fun needsBottomDivider(item: PackageItem, index: Int): Boolean {
            if (item.fullWidth) return false

            if (!item.selectable) return false

            val nextItem = items.getOrNull(index + 1) ?: return false
            return nextItem.fullWidth
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Views without an adapter position get no offset.
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            val item = items[position]
            val skipDivider = !isDividable(item)

            // Space reserved here must match the bar heights painted in onDraw(), or bars overlap
            // content.
            val above = if (needsTopDivider(item, position)) {
                // Checked rows use the extra spacing height above them.
                if (skipDivider) extraSpacing else itemSpacing
            } else {
                0
            }

            val below = if (needsBottomDivider(item, position)) {
                itemSpacing
            } else {
                0
            }

            outRect.set(0, above, 0, below)
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                if (position == RecyclerView.NO_POSITION) {
                    continue
                }

                val item = items[position]
                val skipDivider = !isDividable(item)

                val dividerWidth = parent.width

                val topDivider = needsTopDivider(item, position)
                val bottomDivider = needsBottomDivider(item, position)

                // remember items that have no dividers of their own
                val abutsEmptySpace = !topDivider && !bottomDivider
                if (abutsEmptySpace) {
                    dividedIndices += position
                }

                // items that need a divider above, or whose previous item had no dividers
                if (topDivider || (position - 1) in dividedIndices) {
                    // RecyclerView child layout params extend MarginLayoutParams, so the cast
                    // holds; bars are drawn outside the child's margins.
                    val topMargin = (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                    c.drawRect(0f,
                            child.top.toFloat() - topMargin - (if (skipDivider) extraSpacing else itemSpacing),
                            dividerWidth.toFloat(),
                            child.top.toFloat() - topMargin,
                            dividerPaint)
                }

                if (bottomDivider) {
                    val bottomMargin = (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                    c.drawRect(0f,
                            child.bottom.toFloat() + bottomMargin,
                            dividerWidth.toFloat(),
                            child.bottom.toFloat() + bottomMargin + itemSpacing,
                            dividerPaint)
                }
            }
        }

        /**
         * Forgets remembered positions; the adapter's clear() calls it.
         */
        fun clear() {
            dividedIndices.clear()
        }
    }

    //
    // adapter impl
    //

    override fun onBindViewHolder(holder: BaseItemViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, section)

        if (item is FeedItemCard<*>) {
            item.item.position?.let {
                // Asks for more content when a card's position is within 5 of the section's last
                // item. Example: with 50 section items the last index is 49, so a card at position
                // 44 triggers a refresh and one at 43 does not.
                if (it + 5 >= (section.items.size - 1)) {
                    actionHandler.refreshSection()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The view type is the ViewType ordinal, which onCreateViewHolder and isSpacedViewType turn
     * back into the enum.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemViewHolder {
        // Height limit handed to the recommended topics and native ad holders.
        val maxHeight = adInsertOffset - itemSpacing

        return when (val type = ViewType.values()[viewType]) {
            ViewType.DIVIDER -> PackageDividerViewHolder(parent)
            ViewType.HIDDEN_ITEM -> HiddenItemViewHolder(parent, actionHandler)
            ViewType.SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PACKAGE_CONDENSED -> PackageCondensedViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TOPIC -> TopicHeaderViewHolder(parent, topicListener, actionHandler)
            ViewType.FEED_HEADER_COMMUNITY -> CommunityHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TODAY -> TodayTabViewHolder(parent)
            ViewType.FEED_ACTIONS -> ShareFooterViewHolder(parent, actionHandler)
            ViewType.FRANCHISE_CAROUSEL -> FranchiseCarouselViewHolder(parent, actionHandler)
            ViewType.FRANCHISE_SINGLE -> GatewayItemViewHolder(parent, actionHandler)
            ViewType.GROUP_HEADER -> PackageGroupHeaderHolder(parent, actionHandler)
            ViewType.RECOMMENDED_TOPICS_CARD -> RecommendedTopicsViewHolder(context, parent, maxHeight)
            ViewType.RECOMMENDED_MAGAZINES_CARD -> FollowDiscoveryViewHolder.create(parent, sectionViewUsageTracker, actionHandler)
            ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
            ViewType.ITEM_HOME_CAROUSEL_COVER -> SectionCoverViewHolder(parent, sectionOverride, section, actionHandler)
            ViewType.ITEM_INTRO -> IntroViewHolder(parent, actionHandler)
            ViewType.ITEM_SECTION -> SectionViewHolder(section, parent, actionHandler)
            ViewType.ITEM_SECTION_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)
            ViewType.ITEM_POST_SMALL,
            ViewType.ITEM_POST_MEDIUM,
            ViewType.ITEM_POST_LARGE,
            ViewType.ITEM_POST_FULL_PAGE -> GenericItemViewHolder.Factory.create(section, type, parent, actionHandler)
            ViewType.ITEM_STATUS_COMPOSE -> PackageItemView(context)
            ViewType.ITEM_STATUS_SMALL,
            ViewType.ITEM_STATUS_MEDIUM,
            ViewType.ITEM_STATUS_SECTION -> StatusItemViewHolder.create(section, type, parent, actionHandler)
            ViewType.ITEM_VIDEO_SMALL,
            ViewType.ITEM_VIDEO_MEDIUM -> VideoItemViewHolder.Factory.create(section, type, parent, actionHandler)
            ViewType.ITEM_IMAGE,
            ViewType.ITEM_IMAGE_FULL_PAGE -> ImageItemViewHolder.create(section, type, parent, actionHandler)
            ViewType.AD_MRAID -> AdContainerViewHolder.createContainer(parent, adManager)
            ViewType.AD_MRAID_FULL_PAGE -> AdContainerViewHolder.createContainer(parent, adManager, true)
            ViewType.AD_VAST -> VideoAdViewHolder.create(parent, adManager, section)
            ViewType.AD_CONSTRUCTED_NATIVE -> NativeAdViewHolder.create(parent, adEventHandler, false, maxHeight)
            ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)
            ViewType.AD_CONSTRUCTED_NATIVE_DFP -> NativeAdViewHolder.create(parent, adEventHandler, true, maxHeight)
            ViewType.AD_SHADOW -> AdViewHolder(parent)
            // No-ad rows use an empty view set to GONE, so they take no space and bind nothing.
            ViewType.AD_NO_AD -> EmptyViewHolder(View(parent.context).also {
                it.visibility = View.GONE
            })
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    /**
     * Resets the rows, both buffers, the held cover, the matching and numbering state and the
     * decoration's memory, then redraws everything.
     */
    fun clear() {
        items.clear()
        pendingItems.clear()
        isFirstBatch = true
        pendingFeedItem = null
        mainItemMatched = false
        firstItemIndex = -1
        decoration.clear()
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Logger whose isEnabled flag gates the Log.d calls throughout this adapter.
         */
        private val LOG: FlipLogger = FlipLogger.getLogger("curated package")
        /**
         * False for divider, group header, no-ad and see-more types, true for every other listed
         * type. The when has no else branch, so a new ViewType must be listed here before the code
         * compiles.
         */
        fun isSpacedViewType(viewType: Int): Boolean {
            return when (ViewType.values()[viewType]) {
                ViewType.DIVIDER,
                ViewType.GROUP_HEADER,
                ViewType.AD_NO_AD,
                ViewType.SEE_MORE -> false
                ViewType.FEED_HEADER_MAGAZINE,
                ViewType.FEED_HEADER_PACKAGE,
                ViewType.FEED_HEADER_PACKAGE_CONDENSED,
                ViewType.FEED_HEADER_PROFILE,
                ViewType.FEED_HEADER_TOPIC,
                ViewType.FEED_HEADER_COMMUNITY,
                ViewType.FEED_HEADER_TODAY,
                ViewType.FEED_ACTIONS,
                ViewType.FRANCHISE_CAROUSEL,
                ViewType.FRANCHISE_SINGLE,
                ViewType.ITEM_HOME_CAROUSEL_COVER,
                ViewType.ITEM_INTRO,
                ViewType.ITEM_SECTION,
                ViewType.ITEM_SECTION_STORYBOARD,
                ViewType.ITEM_POST_SMALL,
                ViewType.ITEM_POST_MEDIUM,
                ViewType.ITEM_POST_LARGE,
                ViewType.ITEM_POST_FULL_PAGE,
                ViewType.ITEM_STATUS_SMALL,
                ViewType.ITEM_STATUS_MEDIUM,
                ViewType.ITEM_STATUS_SECTION,
                ViewType.ITEM_STATUS_COMPOSE,
                ViewType.ITEM_VIDEO_SMALL,
                ViewType.ITEM_VIDEO_MEDIUM,
                ViewType.ITEM_IMAGE,
                ViewType.ITEM_IMAGE_FULL_PAGE,
                ViewType.AD_MRAID,
                ViewType.AD_VAST,
                ViewType.AD_CONSTRUCTED_NATIVE,
                ViewType.AD_CONSTRUCTED_NATIVE_DFP,
                ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD,
                ViewType.AD_SHADOW,
                ViewType.AD_MRAID_FULL_PAGE,
                ViewType.SPONSOR_HEADER,
                ViewType.HIDDEN_ITEM,
                ViewType.RECOMMENDED_TOPICS_CARD,
                ViewType.RECOMMENDED_MAGAZINES_CARD -> true
            }
        }
    }

}
