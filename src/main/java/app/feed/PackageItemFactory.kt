/*
 * Turns one feed entry into the package item that matches its kind. Native ads are first unwrapped
 * to the item they carry. The order of the branches in the `when` decides which wrapper wins for
 * an item that would match more than one test. Group references become recommendation cards,
 * section covers become the right header, and items with a non-null `section` become status
 * packages when no ref is given. Remaining types are matched by class, and unknown ones are
 * reported and yield null.
 */
package app.feed

import app.feed.item.ImageItem
import app.feed.item.ItemRef
import app.feed.item.Item2
import app.feed.item.NativeAdItem
import app.feed.item.MediaItem
import app.feed.item.PostItem
import app.feed.item.SectionCoverItem
import app.feed.item.SectionItem
import app.feed.SectionItem as SectionPackageItem
import app.feed.item.StatusItem
import app.feed.item.ValidItem
import app.startup.CrashReporter
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section

object PackageItemFactory {

    fun createPackageItem(
            size: Item2.Size,
            validItem: ValidItem<FeedItem>,
            section: Section,
            sectionOverride: Section?,
            sectionConfig: NglFeedConfig?,
            position: Int,
            total: Int,
            ref: ItemRef<FeedItem>?,
            colorHint: Int?,
            fullWidth: Boolean
    ): PackageItem? {
        // Native ads are classified by the item they carry, so an ad wrapping an `ImageItem`
        // becomes an `ItemImageCard`.
        val nextItem = if (validItem is NativeAdItem<*, *>) validItem.item as Item2<FeedItem> else validItem
        // A non-null ref marks the item as reached through a section, and this flag is passed to
        // most wrappers below.
        val fromSection = ref != null
        val statusItem = nextItem.section
        return when {
            // Group refs yield a card only with at least one usable section, and only for the two
            // known recommendation types; otherwise the result is null.
            nextItem is ItemRef<*> && nextItem.isGroup -> {
                nextItem.items.filterIsInstance<SectionItem<*>>()
                    .filter { sectionItem ->
                        val section = FlipboardManager.instance.currentUser.getSection(sectionItem.sectionLink.remoteId)
                        // A section is offered only when the current user has none with that
                        // remote id, or has one that is not followed. With three sections of which
                        // two are followed, the card gets one entry.
                        section == null || !section.isFollowed
                    }
                    .map { it as SectionItem<FeedItem> }
                    .map { SectionPackageItem(it, false) }
                    .takeIf { it.isNotEmpty() }
                    ?.let { sectionItems ->
                        when (nextItem.recommendationType) {
                            "recommendedTopics" -> RecommendedTopicsCard(nextItem as ItemRef<FeedItem>, sectionItems)
                            "recommendedMagazines" -> RecommendedMagazinesCard(nextItem as ItemRef<FeedItem>, sectionItems)
                            else -> {
                                null
                            }
                        }
                    }
            }
            // A Today feed is checked first, so it gets `TodayHeaderItem` even if it is also a
            // bundle. A bundle or a section with a feed config gets the full header without an
            // override and the condensed one with it.
            nextItem is SectionCoverItem -> {
                if (section.isDynamicFeedToday) {
                    TodayHeaderItem(nextItem)
                }
                else if (section.isBundle || sectionConfig != null) {
                    // Premium is flagged only for bundles viewed by a non-premium user.
                    val isPremium = section.isBundle && !FlipboardManager.instance.currentUser.isPremiumUser
                    if (sectionOverride == null) {
                        FeedHeaderItem(nextItem, isPremium, sectionConfig?.hideHeaderBrackets == true)
                    }
                    else {
                        CondensedFeedHeaderItem(nextItem, isPremium)
                    }
                }
                else {
                    MagazineCoverHeaderItem(nextItem, fullWidth)
                }
            }
            // This branch comes before the type checks, so any item with a non-null `section` and
            // no ref becomes a status package, whatever its class.
            !fromSection && statusItem != null -> {
                StatusPackageItem(statusItem, nextItem, size, colorHint, fromSection)
            }
            nextItem is SectionItem<*> -> {
                // Featured section items use the storyboard layout only at sizes other than Small
                // and Medium.
                if (nextItem.isFeatured && size != Item2.Size.Small && size != Item2.Size.Medium) {
                    StoryboardItemPackage(nextItem as SectionItem<FeedItem>, fromSection)
                } else {
                    SectionPackageItem(nextItem as SectionItem<FeedItem>, fromSection)
                }
            }
            nextItem is StatusItem -> {
                // The item's own `sourceName` takes precedence over the ref's label when looking
                // for "intro".
                val key = nextItem.sourceName ?: ref?.label
                if (key == "intro") {
                    IntroItem(nextItem)
                }
                else {
                    StatusPackageItem(nextItem, null, size, colorHint, fromSection)
                }
            }
            nextItem is ImageItem -> ItemImageCard(nextItem, size, fromSection, position, total)
            nextItem is MediaItem -> MediaPackageItem(nextItem, size, fromSection)
            nextItem is PostItem -> {
                GenericPackageItem(nextItem, size, colorHint, fromSection, position, total)
            }
            else -> {
                // An unsupported type is reported to the crash reporter without throwing, and the
                // caller gets null.
                CrashReporter.reportThrowable(IllegalArgumentException("Couldn't create package item for item of type ${nextItem::class.java}"))
                null
            }
        }
    }
}
