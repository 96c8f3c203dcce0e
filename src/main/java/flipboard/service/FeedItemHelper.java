/*
 * Decides whether a FeedItem can be shown, and keeps running counts of cached web content served
 * to article views. validateItem walks an if-else chain where the first rule that matches ends the
 * check. A failed check logs a warning and, when reporting is on, sends the item's JSON to
 * CrashReporter. Groups, activity items, native ads and status originals are checked again through
 * isValidItem. The four static counters are shared across the process: FlipboardWebViewClient adds
 * to them as it serves cached responses, and submitUsageEvents drains them into usage events.
 */
package flipboard.service;

import dk.CollectionUtils;

import flipboard.model.FeedItem;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLogger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.startup.CrashReporter;

import json.JsonUtil;

public class FeedItemHelper {
    public static final List<String> itemTypes = CollectionUtils.listOf(new String[]{
            "post", "status", "image", "video", "album", "audio", "section", "sectionCover"
    });

    public static final List<String> pageboxTypes = CollectionUtils.listOf(new String[]{
            "pageboxList", "pageboxGrid", "pageboxAddService", "pageboxCreateAccount",
            "pageboxFindFriends", "pageboxCarousel", "pageboxCompleteProfile"
    });

    /**
     * Running totals since the last drain: a count and a byte sum for non-image cached responses,
     * and a second pair for image responses. Being atomic, they can be added to and drained from
     * different threads without a lock.
     */
    public static final AtomicInteger preloadedCount = new AtomicInteger();
    public static final AtomicLong preloadedBytes = new AtomicLong();
    public static final AtomicInteger imageShareCount = new AtomicInteger();
    public static final AtomicLong imageShareBytes = new AtomicLong();

    /**
     * Returns the item an activity item wraps, through getRefersTo; any other item, and null, come
     * back unchanged.
     */
    public static FeedItem unwrapActivityItem(FeedItem feedItem) {
        if (feedItem != null && feedItem.isActivityItem()) {
            return feedItem.getRefersTo();
        }
        return feedItem;
    }

    /**
     * Only an original that differs from the item itself can count. Without that identity check,
     * validating a textless status that is its own original would recurse forever.
     */
    private static boolean isValidOriginal(FeedItem feedItem) {
        FeedItem original = feedItem.findOriginal();
        return original != feedItem && isValidItem(original);
    }

    /**
     * Reporting is always on here, so each failure found is sent to CrashReporter, including
     * failures of nested items reached by recursion. The exceptions are a null item and the
     * native-ad rule, which only warns.
     */
    public static boolean isValidItem(FeedItem feedItem) {
        return validateItem(feedItem, true);
    }

    /**
     * valid starts false and becomes true only in the final else or for a group whose children all
     * pass. This means any matched rule leaves the item invalid. Example: an image item with no
     * available image stops at the image rule, and its sub items are never checked for null
     * entries.
     */
    private static boolean validateItem(FeedItem feedItem, boolean reportMetricsOnInvalidItem) {
        boolean valid = false;
        if (feedItem == null) {
            // A null item is never valid.
        } else {
            // A status counts as empty when it has no plain text, no URLs (null or empty list) and
            // no distinct original that passes. Example: a status with null text and an empty URL
            // list is still valid if findOriginal returns a different, valid item.
            boolean statusWithNoText = feedItem.isStatus() && feedItem.getPlainText() == null
                    && (feedItem.getUrls() == null || feedItem.getUrls().isEmpty()) && !isValidOriginal(feedItem);
            if (statusWithNoText) {
                FlipLogger.main.warn("Got empty status update");
                if (reportMetricsOnInvalidItem) {
                    CrashReporter.reportThrowable(new IllegalArgumentException("empty_status"), JsonUtil.toJson(feedItem));
                }
            } else if (feedItem.isPost()
                    && ((feedItem.getStrippedTitle() == null || feedItem.getStrippedTitle().isEmpty()) && (feedItem.getStrippedExcerptText() == null || feedItem.getStrippedExcerptText().isEmpty()))) {
                // Reached only when both the stripped title and the stripped excerpt are null or
                // empty; either one alone keeps a post valid.
                FlipLogger.main.warn("Got invalid post item");
                if (reportMetricsOnInvalidItem) {
                    CrashReporter.reportThrowable(new IllegalArgumentException("invalid_post_item"), JsonUtil.toJson(feedItem));
                }
            } else if (feedItem.isImage() && feedItem.getAvailableImage() == null) {
                FlipLogger.main.warn("Got empty image");
                if (reportMetricsOnInvalidItem) {
                    CrashReporter.reportThrowable(new IllegalArgumentException("empty_image"), JsonUtil.toJson(feedItem));
                }
            } else if (feedItem.isVideo()
                    && (feedItem.getCustomizerVideoUrl() == null && feedItem.getAvailableImage() == null)) {
                // A video passes if it has either a customizer video URL or an available image.
                FlipLogger.main.warn("Got invalid video");
                if (reportMetricsOnInvalidItem) {
                    CrashReporter.reportThrowable(new IllegalArgumentException("invalid_video"), JsonUtil.toJson(feedItem));
                }
            } else if (feedItem.isSection() && feedItem.getDetailSectionLink() == null) {
                FlipLogger.main.warn("Got invalid section link");
                if (reportMetricsOnInvalidItem) {
                    CrashReporter.reportThrowable(new IllegalArgumentException("empty_section_link"), JsonUtil.toJson(feedItem));
                }
            } else if (feedItem.isNativeAd() && !isValidItem(feedItem.getRefersTo())) {
                FlipLogger.main.warn("Got invalid native ad");
            } else if (feedItem.isSectionCover() && !isValidSectionCover(feedItem)) {
                if (reportMetricsOnInvalidItem) {
                    CrashReporter.reportThrowable(new IllegalArgumentException("invalid_section_cover_item"), JsonUtil.toJson(feedItem));
                }
                FlipLogger.main.warn("Got invalid section cover item");
            } else if (feedItem.isActivityItem() && !isValidItem(feedItem.getRefersTo())) {
                if (reportMetricsOnInvalidItem) {
                    CrashReporter.reportThrowable(new IllegalArgumentException("invalid_activity_item"), JsonUtil.toJson(feedItem));
                }
                FlipLogger.main.warn("Got invalid section cover item");
            } else if (feedItem.isAlbum() && (feedItem.getItems() == null || feedItem.getItems().isEmpty())) {
                if (reportMetricsOnInvalidItem) {
                    CrashReporter.reportThrowable(new IllegalArgumentException("invalid_album_item"), JsonUtil.toJson(feedItem));
                }
                FlipLogger.main.warn("Got invalid album item");
            } else if (feedItem.isGroup()) {
                valid = feedItem.getItems() != null && !feedItem.getItems().isEmpty();
                if (valid) {
                    for (FeedItem sub : feedItem.getItems()) {
                        if (sub.isGroup()) {
                            FlipLogger.main.warn("Got group item within group item");
                            valid = false;
                            break;
                        }
                        // The non-short-circuit & keeps calling isValidItem on later children
                        // after one fails, so each invalid child is logged and reported. Example:
                        // children valid, invalid, valid give true, false, false, and all three
                        // are checked. A nested group breaks out before it is validated.
                        valid = valid & isValidItem(sub);
                    }
                }
                if(!valid && reportMetricsOnInvalidItem) {
                    CrashReporter.reportThrowable(new IllegalArgumentException("invalid_franchise_item"), JsonUtil.toJson(feedItem));
                    FlipLogger.main.warn("Got invalid franchise item");
                }
            } else if (feedItem.getItems() != null &&
                    feedItem.getItems().contains(null)) {
                // Any other item whose sub item list contains a null entry fails here; a null or
                // empty list passes this rule.
                if (reportMetricsOnInvalidItem) {
                    CrashReporter.reportThrowable(new IllegalArgumentException("null_child_item"), JsonUtil.toJson(feedItem));
                }
                FlipLogger.main.warn("Got item with sub items containing null");
            } else if(feedItem.isActivityItem() && feedItem.getRefersTo() == null) {
                if(reportMetricsOnInvalidItem) {
                    CrashReporter.reportThrowable(new IllegalArgumentException("activity_item_null_refersTo"), JsonUtil.toJson(feedItem));
                }
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Both operands are booleans, so & simply evaluates both. The inner && keeps getSection() from
     * being dereferenced when it is null.
     */
    private static boolean isValidSectionCover(FeedItem feedItem) {
        return feedItem.isSectionCover() & (feedItem.getSection() != null && feedItem.getSection().remoteid != null);
    }

    /**
     * The count is read and zeroed first. When it was zero, nothing is sent and the byte counter
     * is left alone. Example: two image responses of 1000 and 500 bytes produce view_count 2 and
     * number_items 1500, and both counters return to 0.
     */
    private static void submitUsageEvent(UsageEvent.EventAction action, AtomicInteger countRef, AtomicLong bytesRef, String style) {
        int count = countRef.getAndSet(0);
        if (count > 0) {
            UsageEvent usageEvent = UsageEvent.create(action, UsageEvent.EventCategory.general);
            usageEvent.set(UsageEvent.CommonEventData.display_style, style);
            usageEvent.set(UsageEvent.CommonEventData.number_items, bytesRef.getAndSet(0L));
            usageEvent.set(UsageEvent.CommonEventData.view_count, count);
            usageEvent.submit();
        }
    }

    /**
     * Sends at most one event per counter pair; a pair whose count is zero is skipped.
     */
    public static void submitUsageEvents() {
        submitUsageEvent(UsageEvent.EventAction.use_preloaded_data, preloadedCount, preloadedBytes, null);
        submitUsageEvent(UsageEvent.EventAction.share_image_data, imageShareCount, imageShareBytes, null);
    }
}
