/*
 * Per-section ad controller that requests ads, holds the one waiting to be placed and picks the
 * page after which it goes, and also serves as the static entry point for click, impression and
 * metric tracking. A paginator calls reset first, then onPageLanded for each page the user lands
 * on and getNextAd when it looks for a page to fill. onPageLanded counts forward pages since the
 * last ad against the pacing from getAdPacing2 and starts requestAd, which takes either the DFP
 * path or the Flint path. Both paths deliver to the callback from createAdCallback, which keeps
 * non-native ads in pendingAd and native ones as unseenAd until landed on. Fields shared between
 * the main thread and Rx callbacks are volatile, and counters change under the instance lock.
 */
package flipboard.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import hi.AdQueryConfig;

import kotlin.jvm.functions.Function1;

import dialogs.AlertDialogFragment;
import dialogs.DialogListenerAdapter;

import io.reactivex.rxjava3.disposables.Disposable;

import app.messaging.MessageRelay;
import app.messaging.NoOpConsumer;

import flipboard.activities.FlipboardActivity;

import flipboard.gui.CustomToast;
import flipboard.gui.Floater;
import flipboard.gui.board.AdHelper;
import flipboard.gui.board.BrandSafetyTargetingKeys;
import flipboard.gui.section.Group;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.AdHints;
import flipboard.model.AdUnit;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.ItemFromServer;
import flipboard.util.FlipLogger;
import flipboard.util.ImageLoader;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Action;

import app.startup.CrashReporter;
import app.startup.IntentNavigator;
import app.startup.NativeAdHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import resources.R;

import kotlin.Unit;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.core.Observable;

import tracking.AdTracker;

import dk.CollectionUtils;
import dk.StringFormatter;
import dk.StringUtils;

/**
 * Requests ads and decides on which pages they are placed.
 */
public class AdManager {

    public static final FlipLogger log = FlipLogger.getLog("admanager");
    /**
     * Shared by every instance. Clicks, and metrics sent with relayAd, post the ad here, and both
     * adEvents and seenAds read from this stream.
     */
    public static final MessageRelay<Ad> adRelay = new MessageRelay<>();

    /**
     * Native ad that was received but not landed on yet
     */
    public Ad unseenAd;

    /**
     * Non-native ad waiting to be placed on a page
     */
    volatile AdHolder pendingAd;

    /**
     * Index of the page landed on last, or -1 after reset. onPageLanded pairs it with the new
     * index to find the placed ads the user passed over.
     */
    private volatile int currentPageIndex;
    /**
     * Forward pages counted since the last ad was landed on or skipped past. It is compared with
     * the ad's page minimum in getNextAd and isNextAdReady, and with the prefetch threshold in
     * onPageLanded.
     */
    private volatile int pagesSinceLastAd;
    /**
     * Furthest page index counted so far, or -1 after reset. Moving back to a lower index adds
     * nothing to pagesSinceLastAd.
     */
    private volatile int lastPageIndexShown;
    /**
     * Ad most recently received as native, or placed as non-native. Its page is the reference
     * point for restarting the page count.
     */
    volatile Ad lastAd;
    /**
     * Page the last ad went to through placeAd, or -1 after reset. A no-ad records one page lower,
     * so the page it held can still take a later ad. getAdInsertionRange also starts from this
     * value.
     */
    volatile int lastAdPage;
    /**
     * Request in flight, or null. Both request paths refuse to start while it is set, and each
     * clears it in doFinally.
     */
    volatile Disposable adRequest;

    /**
     * Computed in reset from the preference and the touch exploration state. When it is false, the
     * paging and discard methods return at once.
     */
    private boolean adsEnabled;
    /**
     * Number of ads placed since reset. It picks the pacing table entry, and one more than it is
     * sent to the loaders as the position of the next ad.
     */
    private int pageCount;
    /**
     * Ads placed on pages, replaced in each reset. onPageLanded reads it to find ads that were
     * skipped.
     */
    private PlacedAds pendingAds;
    /**
     * Set when a fetch is due but must wait until pagesSinceLastAd reaches the prefetch threshold.
     * It is cleared when the fetch starts or on reset.
     */
    private boolean fetchPending = false;
    /*
     * Flag to control if ad fetching is disabled for the current section.
     * - False: Fetching ads is enabled by default.
     * - TRUE: Fetching ads is disabled.
     */
    public Boolean fetchDisabled = false;
    /**
     * Pacing used when there is no section id, or when the config table has no entry for the
     * category.
     */
    private static int defaultAdPacing = 7;
    /**
     * While true, getNextAd returns null. getNextAd sets it when it hands out an ad that carries
     * brand safety keys, and only setPaused clears it.
     */
    private boolean isPaused = false;

    private final String sectionId;
    private final AdQueryConfig requestOptions;
    /**
     * Called on the main thread with each ad the callback accepts. Both request paths and
     * replaceAd observe on the main thread. The return value is ignored.
     */
    private Function1<AdHolder, Object> listener;
    /**
     * Gives the container size in pixels. It is read for asset choice and, through getAdViewSize,
     * for request dimensions.
     */
    private SizeProvider sizeProvider;

    /**
     * Static, so it is read from the accessibility service once per process, in the first reset,
     * and shared by all instances. With touch exploration on, ads stay off.
     */
    private static Boolean touchExplorationEnabled;

    /**
     * Private, so callers build instances through create or createForSection.
     */
    private AdManager(String sectionId, AdQueryConfig requestOptions, SizeProvider sizeProvider,
                      Function1<AdHolder, Object> listener) {
        this.sectionId = sectionId;
        this.requestOptions = requestOptions;
        this.sizeProvider = sizeProvider;
        this.listener = listener;
    }

    public static AdManager create(String sectionId, SizeProvider sizeProvider, Function1<AdHolder, Object> listener) {
        // All five query flags are set to true for every manager built here.
        AdQueryConfig requestOptions = new AdQueryConfig(true, true, true, true, true);
        return new AdManager(sectionId, requestOptions, sizeProvider, listener);
    }

    /**
     * A zero width or height from getViewSize makes the ad callback fall back to the screen size.
     */
    public interface SizeProvider {
        Point getViewSize();
    }

    /**
     * Pacing for the next ad in this section. It is indexed by the number of ads placed so far and
     * uses the regular table, not the NGL one.
     */
    private int getCurrentAdPacing() {
        return getAdPacing2(sectionId, pageCount, false);
    }

    /**
     * Get Ad Pacing taking into account pages loaded
     * @param sectionId SectionId
     * @param currentPageCount PageCount
     * @param isDisplayAdPacing If the NGL pacing table is used
     * @return Corresponding pacing frequency
     */
    public static int getAdPacing2(String sectionId, int currentPageCount, boolean isDisplayAdPacing) {
        if (sectionId == null) {
            return defaultAdPacing;
        }

        // use a separate ad pacing for the cover stories section
        String category = "auth/flipboard/coverstories".equals(sectionId) ? "homefeed" : "feed";
        // The flag selects the table. Each table maps a category to a list of pacing values,
        // indexed by how many ads have been placed.
        Map<String, List<Integer>> adPacingTable = isDisplayAdPacing
                                                   ? ConfigProvider.getConfigSetting().getAdPacingNGL()
                                                   : ConfigProvider.getConfigSetting().getAdPacing();
        List<Integer> pacingValues = adPacingTable.get(category);
        if (pacingValues == null) {
            return defaultAdPacing;
        }
        // Counts past the end of the list reuse the last value: with values [3, 5, 7], count 0
        // gives 3 and count 10 gives 7. An empty list gives index -1, and get then throws
        // IndexOutOfBoundsException.
        currentPageCount = currentPageCount >= pacingValues.size() ? pacingValues.size() - 1 : currentPageCount;
        return pacingValues.get(currentPageCount);
    }

    /**
     * Pairs an ad with the asset chosen for its view and with objects attached while it is shown.
     * Only ad is final. A non-null brandSafetyKeys makes getNextAd pause, and flintAd is the
     * backup that replaceAd loads in place of the ad.
     */
    public static class AdHolder {
        public final Ad ad;
        public Ad.Asset asset;
        public View view;
        public Floater<? extends View> adViewHolder;
        public BrandSafetyKeys brandSafetyKeys;
        public Ad flintAd;

        public AdHolder(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        public AdHolder(Ad ad) {
            this.ad = ad;
        }

        /**
         * Chooses the best asset for a container view of the given size
         *
         * @param w container view width in pixels
         * @param h container view height in pixels
         */
        public void updateAsset(int w, int h) {
            // Replaces the asset the callback chose from the view or screen size. The third
            // argument differs from the one the callback passes.
            asset = ad.getBestAssetToDisplay(w, h, true);
        }
    }

    /**
     * Keys are doubled page indexes, so an ad without an asset can sit at an odd key just before
     * its page. Page 3 with an asset is key 6; page 3 without one is key 5.
     */
    static class PlacedAds {
        private TreeMap<Integer, AdHolder> adsByPage = new TreeMap<>();

        /**
         * Returns the ads placed strictly between two pages
         */
        public Collection<AdHolder> getAdsInRange(int page1, int page2) {
            Map<Integer, AdHolder> subMap;
            if (page2 > page1) {
                // Both ends are exclusive on doubled keys. From page 2 to page 5, keys 5 through 9
                // come back. That covers pages 3 and 4 with or without assets and the asset-less
                // ad keyed before page 5, but not the ad on page 5 itself.
                subMap = adsByPage.subMap(page1 * 2, false, page2 * 2, false);
            } else {
                subMap = adsByPage.subMap(page2 * 2, false, page1 * 2, false);
            }
            return subMap.values();
        }

        /**
         * Adds an ad to a particular page, ads without an asset are keyed just before the page
         */
        public void addAd(int page, AdHolder holder) {
            // A second ad for the same key replaces the first in the map.
            if (holder.asset == null) {
                adsByPage.put(page * 2 - 1, holder);
            } else {
                adsByPage.put(page * 2, holder);
            }
        }
    }

    /**
     * Outcome reported for an ad. key is the string sent to the server as the event name.
     */
    public enum AdEvent2 {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        public final String key;

        AdEvent2(String key) {
            this.key = key;
        }
    }

    /**
     * Manages the ad pacing and holding of a pending ad
     */
    private NoOpConsumer<AdHolder> createAdCallback() {
        return new NoOpConsumer<AdHolder>() {
            @Override
            public void onNext(AdHolder adHolder) {
                // The item minimum and the page minimum are both overwritten with the current
                // pacing, whatever values the ad arrived with.
                final int pacing = getCurrentAdPacing();
                adHolder.ad.min_items_before_shown = pacing;
                adHolder.ad.min_pages_before_shown = pacing;

                boolean success = false;
                Ad.Asset asset = null;
                // Holding the instance lock makes the pendingAd check and its assignment one step
                // relative to the other locked methods.
                synchronized (AdManager.this) {
                    // make sure there is no pending ad to which the new ad would be overwritten
                    if (adHolder.ad != null && pendingAd == null) {
                        // Stamps the receive time. getNextAd reports the ad's age from it when it
                        // drops an expired ad.
                        adHolder.ad.setTime(System.currentTimeMillis());
                        // native ads are not held as the pending ad
                        if (!adHolder.ad.isNative()) {
                            Point point = sizeProvider.getViewSize();
                            // fall back to the screen size if the view doesn't provide explicit dimensions
                            if (point.x == 0 || point.y == 0) {
                                point.set(StringUtils.getScreenWidth(), StringUtils.getScreenHeight());
                            }
                            // The asset that fits the view or screen size is chosen now, so its
                            // image can start loading below.
                            adHolder.asset = adHolder.ad.getBestAssetToDisplay(point.x, point.y, false);
                            asset = adHolder.asset;
                            pendingAd = adHolder;
                        }
                        // Native ads count as accepted here without becoming pendingAd.
                        success = true;
                    }
                }
                log.info("[AD-RECEIVED] Got an Ad: ad type=" + adHolder.ad.ad_type
                        + ", min_pages_before_shown=" + adHolder.ad.min_pages_before_shown);

                if (success) {
                    // Only one native ad stays unseen at a time. A second one that arrives before
                    // the first is landed on is reported as unplaced and never reaches the
                    // listener.
                    if (adHolder.ad.isNative()) {
                        if (unseenAd == null) {
                            lastAd = adHolder.ad;
                            unseenAd = adHolder.ad;
                            listener.invoke(adHolder);
                        } else {
                            trackImpression(adHolder.ad.getImpressionValue(), AdEvent2.UNPLACED, adHolder.ad.impression_tracking_urls, false, adHolder.ad, null);
                        }
                    } else {
                        listener.invoke(adHolder);
                    }
                } else if (adHolder.ad != null) {
                    trackImpression(adHolder.ad.getImpressionValue(), AdEvent2.UNPLACED, adHolder.ad.impression_tracking_urls, false, adHolder.ad, null);
                }
                // Starts loading the chosen asset image at its maximum size and discards the
                // result.
                if (asset != null) {
                    ImageLoader.createRequestFactory(FlipboardManager.getInstance2().getAppContext())
                            .fromUrl(asset.url)
                            .maxSize()
                            .subscribe(new NoOpConsumer<>());
                }

            }

            @Override
            public void onError(Throwable throwable) {
                // Failures are only logged. adRequest is cleared by the doFinally in each request
                // path, not here.
                log.error("QUERY FAIL %s", throwable.getMessage());
            }
        };
    }

    /**
     * Converts the view size to dp for the request and subtracts the action bar height from the
     * height first. For example, a 1920 px high view with a 168 px action bar converts 1752 px of
     * height.
     */
    private Pair<Integer, Integer> getAdViewSize() {
        Point size = sizeProvider.getViewSize();
        Context context = FlipboardManager.getInstance2().getAppContext();
        int actionBarHeight = FlipboardManager.getInstance2().getAppResources().getDimensionPixelSize(R.dimen.action_bar_height);
        int width = StringUtils.pxToDp(size.x, context);
        int height = StringUtils.pxToDp(size.y - actionBarHeight, context);
        return Pair.create(width, height);
    }

    /**
     * Merges the brand safety data of the items on the pages around the next ad slot into one
     * targeting object. The sets drop duplicates. With no range, every set stays empty and both
     * contentUrl and isCleanContent stay null.
     */
    private BrandSafetyTargetingKeys buildBrandSafetyTargeting(List<Group> groupedItems) {
        Set<String> brandSafetyTags = new HashSet<>();
        Set<String> brandSafetyKeywords = new HashSet<>();
        Set<String> brandSafetyAdjacentTopics = new HashSet<>();
        Set<String> referringUrls = new HashSet<>();
        String contentUrl = null;
        Boolean isCleanContent = null;

        // The last group index is passed as the limit, so the range end is always an index that
        // exists in groupedItems.
        Pair<Integer, Integer> adInsertionRange = groupedItems != null && !groupedItems.isEmpty() ? getAdInsertionRange(groupedItems.size() - 1) : null;
        log.debug("[REQUEST-PREPARE] Gathering Brand Safety Tags, groupedItems " + (groupedItems != null ? groupedItems.size() : 0));
        if (canInsertAds(groupedItems) && adInsertionRange != null) {
            log.debug("Brand Safety Ad insertion range {" + adInsertionRange.first + " , " + adInsertionRange.second + "}");

            // include the page before the range, so the first potential ad slot is targeted with the content shown before it
            int startPageIndex = adInsertionRange.first > 0 ? adInsertionRange.first -1 : 0;
            for(int i=startPageIndex; i <= adInsertionRange.second; i++) {
                Group nextGroup = groupedItems.get(i);
                // Every group in the range is marked, whether or not its items carry tags.
                nextGroup.isBrandSafetyOk = true;
                List<FeedItem> nextGroupItems = nextGroup.items;
                for(FeedItem nextItem : nextGroupItems) {
                    brandSafetyTags.addAll(nextItem.getBrandSafetyTags());
                    brandSafetyKeywords.addAll(nextItem.getBrandSafetyKeywords());
                    brandSafetyAdjacentTopics.addAll(nextItem.getBrandSafetyAdjacentTopics());
                    referringUrls.add(nextItem.getSourceURL());
                    // take the first content URL and whether its content is clean
                    if (contentUrl == null) {
                        contentUrl = nextItem.getSourceURL();
                        if (!nextItem.getBrandSafetyTags().isEmpty()) {
                            isCleanContent = nextItem.getBrandSafetyTags().contains("b:clean");
                        }
                    }
                    log.debug(">>> Brand Safety page index " + i + " item: " + nextItem.getStrippedTitle());
                }
            }
        }

        // remove any null cases
        Set<String> validReferringUrls = referringUrls.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        return new BrandSafetyTargetingKeys(brandSafetyTags, brandSafetyKeywords, brandSafetyAdjacentTopics, validReferringUrls, contentUrl, isCleanContent);
    }

    /**
     * Lists the source URLs of the items on the pages around the next ad slot, in page order with
     * duplicates kept, for the loaders' neighboringUrls argument. With no groups or no range, the
     * list is empty.
     */
    private List<String> getNeighboringUrls(List<Group> groupedItems) {
        if (groupedItems == null || groupedItems.isEmpty()) {
            return Collections.emptyList();
        }
        // The group count is passed as the limit, so the range end may equal the size. subList
        // treats the end as exclusive, so the last page taken is the one before the end.
        Pair<Integer, Integer> adInsertionRange = getAdInsertionRange(groupedItems.size());
        if(adInsertionRange == null) {
            return Collections.emptyList();
        }
        int startRange;
        int endRange;
        if(adInsertionRange.first > 0) {
            startRange = adInsertionRange.first-1;
        } else {
            startRange = 0;
        }
        // getAdInsertionRange already caps the end at the size. This check keeps the subList
        // bounds valid.
        if(groupedItems.size() < adInsertionRange.second) {
            endRange = groupedItems.size();
        } else {
            endRange = adInsertionRange.second;
        }
        log.debug(String.format("[Neighboring Urls] (Start Range: %d) (End Range: %d) (Grouped Items Size: %d)", startRange, endRange, groupedItems.size()));
        // The limit repeats the subList length. The null filter drops items that have no source
        // URL.
        return groupedItems.subList(startRange, endRange).stream()
                .limit(endRange - startRange)
                .flatMap(group -> streamItems(group))
                .map(FeedItem::getSourceURL)
                .filter(url -> isNonNull(url))
                .collect(Collectors.toList());
    }

    /*
     * Opens an ad's click URL, either in another app, in a section or in the ad detail view
     */
    public static void openAdUrl(FlipboardActivity launchingActivity, Section section, Ad ad, String clickUrl) {
        // A null click URL does nothing.
        if (clickUrl != null) {
            // Deep-link ads and market links go to whichever app handles ACTION_VIEW. The origin
            // section id and an advertisement source are attached as extras.
            if (ad.deeplink_clicks || clickUrl.startsWith("market:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                if (section != null) {
                    intent.putExtra("extra_origin_section_id", section.getRemoteId());
                }
                intent.putExtra("flipboard_nav_from", "advertisement");
                launchingActivity.startActivity(intent);
            } else {
                // For in-app scheme URLs, the URI host names the action. The variable host holds
                // the last path segment, which is the section id, not the URI host.
                if (clickUrl.startsWith("flipboard:")) {
                    Uri uri = Uri.parse(clickUrl);
                    String host = uri.getLastPathSegment();
                    if ("showSection".equalsIgnoreCase(uri.getHost())) {
                        if (!TextUtils.isEmpty(host)) {
                            String title = uri.getQueryParameter("title");
                            String image = uri.getQueryParameter("imageURL");
                            String from = uri.getQueryParameter("referrer");
                            // When the referrer query parameter is missing, the section is opened
                            // with advertisement as the source.
                            if (TextUtils.isEmpty(from)) {
                                from = "advertisement";
                            }
                            SectionLauncher sectionLauncher = SectionLauncher.fromSectionIdWithAd(host, null, title, "flipboard", image, ad, section);
                            sectionLauncher.open(launchingActivity, from);
                        }
                    } else if ("addsection".equalsIgnoreCase(uri.getHost())) {
                        if (!TextUtils.isEmpty(host)) {
                            // Asks for confirmation first. The section is added only when the
                            // positive button is pressed.
                            final AlertDialogFragment dialogFragment = new AlertDialogFragment();
                            dialogFragment.setTitle(launchingActivity.getString(R.string.follow_section_title));
                            String title = uri.getQueryParameter("title");
                            if (TextUtils.isEmpty(title)) {
                                dialogFragment.setMessage(launchingActivity.getString(R.string.add_section_dialog_message));
                            } else {
                                dialogFragment.setMessage(StringFormatter.format(launchingActivity.getString(R.string.add_section_dialog_message_formatted), title));
                            }
                            dialogFragment.setPositiveText(R.string.follow_action);
                            dialogFragment.setNegativeText(R.string.dialog_cancel_button);
                            dialogFragment.setListener(new DialogListenerAdapter() {
                                @Override
                                public void onPositive(DialogFragment fragment) {
                                    FlipboardUrlHandler.addSectionFromUri(launchingActivity, uri);
                                }
                            });
                            dialogFragment.showIfActive(launchingActivity, "ad_follow_section");
                        }
                    } else if (!FlipboardUrlHandler.handleUrl(launchingActivity, uri, "advertisement", null)) {
                        // the URL is not handled in the app, open it as ad detail
                        IntentNavigator.openAdDetail(launchingActivity, clickUrl, ad, section);
                    }
                } else if (Patterns.WEB_URL.matcher(clickUrl).matches()) {
                    IntentNavigator.openAdDetail(launchingActivity, clickUrl, ad, section);
                }
            }
        }
    }

    private boolean canInsertAds(List<Group> groupedItems) {
        return (groupedItems != null && !groupedItems.isEmpty() ? getAdInsertionRange(groupedItems.size()) : null) == null || groupedItems != null;
    }

    /**
     * Sends each tracking URL for the current user and skips null or empty entries. A null list
     * throws in the loop, so callers check for it first.
     */
    public static void trackUrls(List<String> urls) {
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            FlipboardManager.getInstance2().getTrackingUrlSender().send(FlipboardManager.getInstance2().getCurrentUser(), url);
        }
    }

    /**
     * A custom format ad gets its SDK click posted to the main thread. Tracking runs on the
     * calling thread right away.
     */
    public static void performAdClick(String clickValue, List<String> clickTrackingUrls, Ad ad, NativeCustomFormatAd customFormatAd,
                                      String assetName, boolean trackingFlag) {
        if (customFormatAd != null) {
            StringUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    customFormatAd.performClick(assetName);
                }
            });
        }
        trackAdClick(clickValue, clickTrackingUrls, ad, trackingFlag);
    }

    /**
     * Reports one click to the ad tracker and, when the config allows it and a click value exists,
     * to the server on the io scheduler. The click tracking URLs and the relay get it too, and a
     * click_ad analytics event is logged.
     */
    public static void trackAdClick(String clickValue, List<String> clickTrackingUrls, Ad ad, boolean trackingFlag) {
        log.info("logging ad click");
        AdTracker.trackClick(ad);
        if (ConfigProvider.getConfigSetting().getSendAdUsageEventsToFlint() && !TextUtils.isEmpty(clickValue)) {
            AdRequests.logAdClick(clickValue, System.currentTimeMillis(), trackingFlag)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new NoOpConsumer<FlintObject>() {
                        @Override
                        public void onError(Throwable throwable) {
                            log.warning("ad click request failed with error: %s", throwable.getMessage());
                        }
                    });
        }
        if (clickTrackingUrls != null && !clickTrackingUrls.isEmpty()) {
            trackUrls(clickTrackingUrls);
        }
        if (ad != null) {
            adRelay.post(ad);
        }
        // The analytics bundle is sent even for a null ad, just without content_type.
        Bundle bundle = new Bundle();
        if (ad != null) {
            bundle.putString("content_type", ad.ad_type);
        }
        FlipboardManager.getInstance2().getFirebaseAnalytics().logEvent("click_ad", bundle);
    }

    /**
     * Logs an impression at most once per ad, using impressionLogged. Custom format ads record
     * theirs through the ads SDK; any ad with an impression value goes to the tracker and the
     * server. An analytics event follows only when this call marked the ad.
     */
    private static void logImpression(String impressionValue, long timestamp, AdEvent2 event, List<String> trackingUrls,
                                      boolean trackingFlag, Ad ad, View view) {
        // Once an ad is marked logged, every later call for it returns here, whatever the event.
        if (ad.impressionLogged) {
            return;
        }
        FeedItem item = ad.item;
        // custom format ads record their impression through the ads SDK
        if (item != null && item.getDfpNativeCustomTemplateAd() != null && event == AdEvent2.IMPRESSION) {
            ad.impressionLogged = true;
            NativeCustomFormatAd customFormatAd = ad.item.getDfpNativeCustomTemplateAd();
            // The SDK call is posted to the main thread. Inside it, the ad is read again from the
            // item rather than from the local.
            FlipboardManager.getInstance2().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ad.item.getDfpNativeCustomTemplateAd().recordImpression();
                }
            });
            // Open measurement is tried for every format id except one fixed id, and is started
            // only when a view is given.
            if (customFormatAd != null && !"11863818".equals(customFormatAd.getCustomFormatId())) {
                NativeCustomFormatAd.DisplayOpenMeasurement displayOpenMeasurement;
                try {
                    displayOpenMeasurement = customFormatAd.getDisplayOpenMeasurement();
                } catch (Exception exception) {
                    CrashReporter.reportThrowable(exception,
                            String.format("%s - %s",
                                    customFormatAd.getAvailableAssetNames().stream()
                                            .map(assetName -> getAssetLabel(customFormatAd, assetName))
                                            .collect(Collectors.joining("-")),
                                    customFormatAd.getCustomFormatId()));
                    displayOpenMeasurement = null;
                }
                if (displayOpenMeasurement != null && view != null) {
                    displayOpenMeasurement.setView(view);
                    displayOpenMeasurement.start();
                }
            }
        }
        // Without an impression value, only the custom format branch above can mark the ad as
        // logged.
        if (impressionValue != null) {
            ad.impressionLogged = true;
            // The view's context is used when a view is given; otherwise the app context is used.
            AdTracker.trackImpression(ad, impressionValue, event, view != null ? view.getContext() : FlipboardManager.getInstance2().getAppContext());
            if (ConfigProvider.getConfigSetting().getSendAdUsageEventsToFlint()) {
                AdRequests.logAdImpression(impressionValue, event != null ? event.key : null, timestamp, trackingFlag, ad.impressionReason)
                        .subscribeOn(Schedulers.io())
                        .subscribe(new NoOpConsumer<FlintObject>() {
                            @Override
                            public void onError(Throwable throwable) {
                                log.error("IMPRESSION FAIL %s", throwable.getMessage());
                            }
                        });
            }
            // Tracking URLs fire only for real impressions, never for skipped or unplaced ones.
            if (event == AdEvent2.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
                trackUrls(trackingUrls);
            }
        }
        // Reached with the flag set only if one of the branches above set it, because an ad that
        // was already logged returned at the top.
        if (ad.impressionLogged) {
            logAdEvent(ad, event);
        }
    }

    public static void trackImpression(String impressionValue, AdEvent2 event, List<String> trackingUrls, boolean trackingFlag, Ad ad, View view) {
        logImpression(impressionValue, System.currentTimeMillis(), event, trackingUrls, trackingFlag, ad, view);
    }

    /**
     * Sends one metric to the server on the io scheduler. The flag is sent as 1, 0 or null. An
     * empty metric name sends nothing and also skips the relay.
     */
    private static void sendAdMetric(String metric, long timestamp, long value, Integer metricCount, Ad ad, boolean relayAd,
                                     Integer metricTotal, Boolean flagValue, boolean trackingFlag) {
        if (!TextUtils.isEmpty(metric)) {
            log.info("logging ad metric: " + metric);
            AdRequests.logAdMetric(metric, value, timestamp, metricCount, metricTotal,
                            flagValue != null ? Integer.valueOf(flagValue ? 1 : 0) : null, trackingFlag)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new NoOpConsumer<FlintObject>() {
                        @Override
                        public void onError(Throwable throwable) {
                            log.error("IMPRESSION FAIL %s", throwable.getMessage());
                        }
                    });
            if (relayAd && ad != null) {
                adRelay.post(ad);
            }
        }
    }

    public static void logAdMetricValue(String metric, long value, Ad ad, boolean relayAd, Boolean flagValue, boolean trackingFlag) {
        sendAdMetric(metric, System.currentTimeMillis(), value, null, ad, relayAd, null, flagValue, trackingFlag);
    }

    /**
     * Sends a value of 0, so only the metric name and the flag carry information.
     */
    public static void logAdMetricWithFlag(String metric, Ad ad, boolean relayAd, Boolean flagValue, boolean trackingFlag) {
        sendAdMetric(metric, System.currentTimeMillis(), 0L, null, ad, relayAd, null, flagValue, trackingFlag);
    }

    public static void logAdMetric(String metric, Ad ad, boolean relayAd, boolean trackingFlag) {
        logAdMetricWithFlag(metric, ad, relayAd, null, trackingFlag);
    }

    /**
     * Has no ad, so nothing is ever relayed.
     */
    public static void logAdMetricCounts(String metric, long value, Integer metricCount, Integer metricTotal, boolean trackingFlag) {
        sendAdMetric(metric, System.currentTimeMillis(), value, metricCount, null, false, metricTotal, null, trackingFlag);
    }

    public int getLastAdPage() {
        return lastAdPage;
    }

    public int getLastPageIndexShown() {
        return lastPageIndexShown;
    }

    /**
     * Resets the ad state and fetches the first ad when configured to do so
     */
    public void reset(List<Group> groupedItems) {
        // Runs with the adsEnabled value left from before this reset. A pending ad is reported
        // unplaced, or a request in flight is cancelled and reissued, before the fields are
        // cleared.
        discardAd();
        log.debug("Reinit ad manager");
        pendingAd = null;
        unseenAd = null;
        fetchPending = false;
        pagesSinceLastAd = 0;
        lastPageIndexShown = -1;
        lastAd = null;
        lastAdPage = -1;
        adRequest = null;
        currentPageIndex = -1;
        pageCount = 0;
        // A fresh placement map means ads from before the reset are never reported as skipped.
        pendingAds = new PlacedAds();
        adsEnabled = FlipboardManager.getInstance2().getPreferences().getBoolean("pref_key_enable_ads", true);
        if (touchExplorationEnabled == null) {
            AccessibilityManager manager = (AccessibilityManager) FlipboardManager.getInstance2().getAppContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            touchExplorationEnabled = manager.isTouchExplorationEnabled();
        }

        // Touch exploration turns ads off regardless of the preference.
        adsEnabled &= !touchExplorationEnabled;

        // With this config flag on, a request goes out at once with doNotFetchAd set and page 0.
        // The same flag also stops onPageLanded from fetching the first ad on the first flip.
        if (adsEnabled && ConfigProvider.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd()) {
            requestAd(true, 0, null, 0, null, groupedItems);
        }
    }

    /**
     * Called for each page landed on, with the native ad on that page if there is one. It places
     * the ads passed over and the landed ad through placementListener, updates the counters under
     * the lock, then starts a fetch or logs the native ad's impression outside the lock.
     */
    public void onPageLanded(int pageIndex, Ad nativeAd, FlipboardActivity activity, List<Group> groupedItems, Function1<Ad, Unit> placementListener) {
        if (!adsEnabled) {
            return;
        }

        // place the ads between the previous page and the current one and log them as skipped
        for (AdHolder holder : pendingAds.getAdsInRange(currentPageIndex, pageIndex)) {
            // For a non-native ad, placeAd uses the page stored on the ad rather than pageIndex.
            placeAd(holder.ad, pageIndex, placementListener);
            trackImpression(holder.ad.getImpressionValue(), AdEvent2.SKIPPED, holder.ad.impression_tracking_urls, false, holder.ad, null);
            // pageCount grows for every ad passed to placeAd, whether or not the listener was
            // called, and moves the pacing to the next table entry.
            pageCount++;
        }

        if (placementListener != null && nativeAd != null) {
            placeAd(nativeAd, pageIndex, placementListener);
            pageCount++;
        }

        // compute build parameters and state
        final Ad nextAdToPlace;
        final boolean fetchNextAd;
        int pagesShownSinceLastAd = -1;
        int pacing = getCurrentAdPacing();
        int adPrepReadOnly = AdHelper.getAdPrepFlipping();
        // The fetch starts ad-prep pages before the pacing is reached. Pacing 7 with ad prep 2
        // gives 5, ad prep 10 is clamped to 0, and -1 means fetch without waiting.
        final int minPagesShownToFetchAd = adPrepReadOnly == -1 ? 0 : CollectionUtils.clamp(pacing - adPrepReadOnly, 0, pacing);
        synchronized (this) {
            boolean requestAdUnit = false;
            nextAdToPlace = null;
            currentPageIndex = pageIndex;

            if (nativeAd != null) {
                if (nativeAd == unseenAd) {
                    unseenAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", nativeAd);
                }
                // True when the last ad's page has been reached or passed, or when nothing has
                // been counted since reset.
                boolean landedAtLastAd = lastAd != null && (lastPageIndexShown == -1 || lastPageIndexShown >= lastAd.getPage());
                // The count restarts only when nothing is pending, in flight or unseen, and no
                // fetch is already waiting.
                if (pendingAd == null && adRequest == null && landedAtLastAd && unseenAd == null && !fetchPending) {
                    // the user landed on the last ad, the page counting starts again from here
                    log.info("landed last ad at index %s, minPagesShownToFetchAd %s", pageIndex, minPagesShownToFetchAd);
                    if (minPagesShownToFetchAd == 0) {
                        // no pages need to be shown first, fetch the next ad right now
                        requestAdUnit = true;
                    } else {
                        // fetch once enough pages have been shown
                        fetchPending = true;
                    }
                    pagesSinceLastAd = 0;
                    lastPageIndexShown = pageIndex;
                }
            } else {
                if (lastPageIndexShown < 0 || pageIndex > lastPageIndexShown) {
                    // the user has gone forward at least to the next page, count the jump forward as one page shown
                    pagesSinceLastAd++;
                    lastPageIndexShown = pageIndex;
                }
                // The fetch decisions below run only when no ad is pending, in flight or unseen.
                if (pendingAd == null && adRequest == null && unseenAd == null) {
                    if (lastAd == null && !ConfigProvider.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd()) {
                        // there is no ad request or ad available yet, fetch the first ad
                        log.info("landed on first flip");
                        requestAdUnit = true;
                    } else if (fetchPending) {
                        // With a threshold of 5, the fetch goes out on the fifth forward page
                        // after the last ad.
                        if (pagesSinceLastAd >= minPagesShownToFetchAd) {
                            requestAdUnit = true;
                        }
                    } else if (lastAd != null && pageIndex >= lastAd.getPage()) {
                        // Reached when the user jumped to or past the last ad's page without
                        // landing on it as a native ad. The current page counts as the first one
                        // since that ad.
                        log.info("resetting page counting because we skipped past last ad, page index %s, minPagesShownToFetchAd=%s", pageIndex, minPagesShownToFetchAd);
                        pagesSinceLastAd = 1;
                        lastPageIndexShown = pageIndex;
                        // Set to 0 so this request sends no page count. On later landings it
                        // starts at -1 and takes pagesSinceLastAd.
                        pagesShownSinceLastAd = 0;
                        if (minPagesShownToFetchAd > 1) {
                            // enable fetching after enough pages have been shown since the last shown page index
                            fetchPending = true;
                        } else {
                            requestAdUnit = true;
                        }
                    }
                }
            }

            // A disabled fetch leaves fetchPending untouched, so the fetch stays due for a later
            // landing.
            if (requestAdUnit && !fetchDisabled) {
                fetchNextAd = true && canInsertAds(groupedItems);
            } else {
                fetchNextAd = false;
            }
        }

        // fetch a new ad and/or log the impression
        log.info("landed on page index=%s landedOnAd=%s, fetchNextAd=%s, pendingFetchAd=%s, pagesShownSinceLastAd=%s lastPageIndexShown=%s, groupedItems %s, unseenNativeAd=%s nextAdToPlace=%s",
                pageIndex, nativeAd != null, fetchNextAd, fetchPending, pagesSinceLastAd, lastPageIndexShown,
                groupedItems != null ? groupedItems.size() : 0, unseenAd != null ? "true" : "false", pendingAd != null ? pendingAd.ad : nextAdToPlace);

        // impressions of video, MRAID and custom format ads are not logged here
        final AdEvent2 event = AdEvent2.IMPRESSION;
        boolean isDeferredImpression = nativeAd != null
                && nativeAd.item != null
                && (nativeAd.item.getVAST() != null || nativeAd.item.isMraidAd() || nativeAd.item.isMraidAdx() || nativeAd.item.getDfpNativeCustomTemplateAd() != null);
        if (fetchNextAd) {
            // Cleared outside the lock. The request methods take the instance lock themselves.
            fetchPending = false;
            // Keeps the 0 set after skipping past the last ad; otherwise sends the current count.
            if (pagesShownSinceLastAd < 0) {
                pagesShownSinceLastAd = pagesSinceLastAd;
            }
            // The landed ad's impression travels with the request: requestAd marks it logged on
            // the Flint path, and the analytics event is sent here rather than through
            // trackImpression.
            if (nativeAd != null && !isDeferredImpression) {
                requestAd(false, pageIndex, nativeAd, pagesShownSinceLastAd, event, groupedItems);
                logAdEvent(nativeAd, event);
            } else {
                requestAd(false, pageIndex, null, pagesShownSinceLastAd, event, groupedItems);
            }

            // A debug preference shows a toast with the counters that triggered the fetch.
            if (FlipboardManager.getInstance2().getPreferences().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
                CustomToast.showToastWithIconOnActivity(activity, "Fetching next ad after " + pagesSinceLastAd + " pages since last ad"
                        + ", Ad Prep=" + adPrepReadOnly
                        + " Ad Pacing=" + pacing);
            }
        } else if (nativeAd != null && !isDeferredImpression) {
            // Without a fetch, the impression of a non-deferred native ad is logged on its own.
            trackImpression(nativeAd.getImpressionValue(), event, nativeAd.impression_tracking_urls, false, nativeAd, null);
        }
    }

    /**
     * Returns the pending ad, with its page set to the slot after the furthest page shown, once
     * pacing allows it; otherwise returns null. An ad without brand safety keys moves into the
     * placement map at once. An ad with keys stays pending and pauses further calls.
     */
    public synchronized AdHolder getNextAd(int pageIndex, List<Group> groupedItems) {
        if (!adsEnabled || isPaused) {
            return null;
        }
        log.debug("next ad %s, currentPageIndex=%s", pendingAd != null, pageIndex);
        AdHolder nextAdHolder = null;
        Ad nextAdToPlace = null;
        if (isNextAdReady()) {
            nextAdHolder = pendingAd;
            // the ad goes right after the furthest page shown so far
            int adPosition = Math.max(pageIndex, lastPageIndexShown) + 1;
            if (nextAdHolder != null) {
                Ad nextAd = nextAdHolder.ad;
                long now = System.currentTimeMillis();
                // An expired ad is dropped here. Below, it is reported as unplaced along with a
                // new request.
                if (nextAd.isExpired(now)) {
                    pendingAd = null;
                    log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - nextAd.getTime());
                } else if (pagesSinceLastAd >= nextAd.min_pages_before_shown && nextAd.getPage() <= adPosition) {
                    log.info("next ad at page index=%s lastPageIndexShown=%s pagesShownSinceLastAd=%s", adPosition, lastPageIndexShown, pagesSinceLastAd);
                    nextAd.setPage(adPosition);
                    if(nextAdHolder.brandSafetyKeys != null) {
                        // The ad stays as pendingAd and is not added to the placement map.
                        // placePendingAd or replaceAd clear it later.
                        setPaused(true);
                    } else {
                        pendingAd = null;
                        lastAd = nextAd;
                        pendingAds.addAd(adPosition, nextAdHolder);
                    }
                    return nextAdHolder;
                } else {
                    // Reached only when the ad's page lies beyond the slot, since isNextAdReady
                    // already checked the page count. Nothing is requested.
                    nextAd = null;
                }
                nextAdToPlace = nextAd;
            }

            if (nextAdToPlace != null) {
                log.debug("No unplaced ad, trying to get a new one");
                // requestAd reports the expired ad as unplaced with the new request, unless its
                // impression was already logged.
                requestAd(false, pageIndex, nextAdToPlace, pagesSinceLastAd, AdEvent2.UNPLACED, groupedItems);
            }
        }
        return null;
    }

    public synchronized void setPaused(boolean paused) {
        this.isPaused = paused;
    }

    /**
     * Also true for an expired pending ad, so getNextAd gets the chance to discard it. pendingAd
     * is read once into a local because another thread may change it.
     */
    public boolean isNextAdReady() {
        if (!adsEnabled) {
            return false;
        }
        AdHolder nextAdHolder = pendingAd;
        if (nextAdHolder != null) {
            long now = System.currentTimeMillis();
            return nextAdHolder.ad.isExpired(now) || pagesSinceLastAd >= nextAdHolder.ad.min_pages_before_shown;
        }
        return false;
    }

    /**
     * Finishes a placement that getNextAd held back. The page was set there, and the ad becomes
     * the last ad. The pause is not lifted here.
     */
    public void placePendingAd(AdHolder adHolder) {
        pendingAd = null;
        lastAd = adHolder.ad;
        pendingAds.addAd(lastAd.getPage(), adHolder);
    }

    private static boolean isNonNull(String url) {
        return url != null;
    }

    private static Stream<FeedItem> streamItems(Group group) {
        return group.items.stream();
    }

    /**
     * Swaps a held ad for its backup, or turns it into a no-ad when there is none, and feeds the
     * result through the same callback as fresh requests. pendingAd and unseenAd are cleared first
     * so the callback accepts it. The subscription is not kept in adRequest.
     */
    @SuppressLint("CheckResult")
    public void replaceAd(AdHolder adHolder, int pageIndex, List<Group> groupedItems) {
        unseenAd = null;
        pendingAd = null;
        if (adHolder.flintAd != null) {
            log.debug("> Replacing it with the Flint backup Ad");
            adHolder.flintAd.impressionReason = "brand_safety_flint_ad";
            List<Ad> adList = new ArrayList<>();
            adList.add(adHolder.flintAd);
            NativeAdHelper.loadAdsChained(adList, 0, 0, false, true, false, requestOptions, Collections.emptyList(), null, pageCount + 1, null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(createAdCallback());
        } else {
            log.debug("> Replacing it with a no-ad");
            List<Ad> adList = new ArrayList<>();
            // Changes the original ad object in place, keeping its tracking data but giving it
            // type no-ad and no item.
            adHolder.ad.ad_type = "no-ad";
            adHolder.ad.item = null;
            adHolder.ad.impressionReason = "brand_safety_dropped";
            adList.add(adHolder.ad);
            NativeAdHelper.loadAdsChained(adList, 0, 0, false, true, false, requestOptions, Collections.emptyList(), null, pageCount + 1, null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(createAdCallback());
        }
    }

    /**
     * Drops the pending ad and reports it as unplaced. If only a request is in flight, it cancels
     * it and starts a new one with page -1 and no groups. With neither, nothing happens.
     */
    public void discardAd() {
        if (!adsEnabled) {
            return;
        }
        AdHolder nextAdHolder = null;
        boolean shouldFetchAgain = false;
        synchronized (this) {
            if (pendingAd != null) {
                nextAdHolder = pendingAd;
                pendingAd = null;
            } else if (adRequest != null) {
                adRequest.dispose();
                shouldFetchAgain = true;
            }
        }
        if (nextAdHolder != null) {
            log.debug("logging an 'unplaced' impression for unplaced ad");
            trackImpression(nextAdHolder.ad.getImpressionValue(), AdEvent2.UNPLACED, nextAdHolder.ad.impression_tracking_urls, false, nextAdHolder.ad, null);
        } else if (shouldFetchAgain) {
            log.info("discarding in progress ad");
            requestAd(false, -1, null, pagesSinceLastAd, AdEvent2.UNPLACED, null);
        } else {
            log.debug("no ad to discard");
        }
    }

    /**
     * Calls the listener only for a page at least two past the last ad page. With lastAdPage 4, an
     * ad for page 5 is ignored and one for page 6 is placed. After reset, lastAdPage -1 lets page
     * 1 through but not page 0.
     */
    private void placeAd(Ad ad, int pageIndex, Function1<Ad, Unit> placeAdListener) {
        // non-native ads carry the page they were placed on
        if (!ad.isNative()) {
            pageIndex = ad.getPage();
        }
        if (pageIndex > lastAdPage + 1) {
            if (placeAdListener != null) {
                placeAdListener.invoke(ad);
            }
            // After a no-ad on page 6, lastAdPage becomes 5, so page 7 may still take an ad.
            lastAdPage = ad.isNoAd() ? pageIndex - 1 : pageIndex;
        }
    }

    private static String getAssetLabel(NativeCustomFormatAd customFormatAd, String asset) {
        return String.format("%s : %s", asset, customFormatAd.getText(asset));
    }

    /**
     * Build and send events for various ad state transitions
     */
    private static void logAdEvent(Ad ad, AdEvent2 event) {
        String eventName = null;
        // Each event maps to one analytics name. A null event would throw NullPointerException at
        // the switch.
        switch (event) {
            case IMPRESSION:
                eventName = "see_ad";
                break;

            case SKIPPED:
                eventName = "skipped_ad";
                break;

            case UNPLACED:
                eventName = "unplaced_ad";
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putString("content_type", ad.ad_type);
        FlipboardManager.getInstance2().getFirebaseAnalytics().logEvent(eventName, bundle);
    }

    /**
     * Passed to the DFP path's doFinally, which runs on completion, error or dispose.
     */
    private void clearRequest() {
        adRequest = null;
    }

    /**
     * Build the ad query request and call the API, matching up with registered listeners and mediators
     */
    private synchronized void requestAd(boolean doNotFetchAd, int pageIndex, Ad ad, int pagesShownSinceLastAd, AdEvent2 event, List<Group> groupedItems) {
        // Brand safety keys and neighboring URLs are built from the same groups for either path.
        BrandSafetyTargetingKeys brandSafetyTargetingKeys = buildBrandSafetyTargeting(groupedItems);
        log.debug("Brand Safety Tags " + brandSafetyTargetingKeys.getTags().toString() +
                " Keywords:" + brandSafetyTargetingKeys.getKeywords().toString() +
                " Adjacent topics:" + brandSafetyTargetingKeys.getAdjacentTopics().toString());
        List<String> neighboringUrls = getNeighboringUrls(groupedItems);
        log.debug("[Neighboring URLs] " + neighboringUrls);

        // The DFP path is taken only on non-tablets with the direct request preference on. It
        // ignores doNotFetchAd, the page, the ad and the event.
        boolean dfpEnabled = FlipboardManager.getInstance2().getPreferences().getBoolean("pref_key_enable_dfp_direct_request", false);

        if (FlipboardManager.getInstance2().isNotTablet() && dfpEnabled) {
            requestDfpAd(brandSafetyTargetingKeys, neighboringUrls);
        } else {
            String impressionValue = null;
            AdEvent2 logEvent = null;
            List<String> impressionTrackingUrls = null;

            // Claims the passed ad's impression by setting impressionLogged, so the server
            // receives it with the request and logImpression will not log it again.
            if (ad != null && !ad.impressionLogged) {
                impressionValue = ad.getImpressionValue();
                impressionTrackingUrls = ad.impression_tracking_urls;
                ad.impressionLogged = true;
                logEvent  = event;
            }
            requestFlintAd(doNotFetchAd, pageIndex, impressionValue, pagesShownSinceLastAd, logEvent, impressionTrackingUrls,
                    brandSafetyTargetingKeys, neighboringUrls);
        }
    }

    /**
     * Requests one placeholder native ad of sub type dfp_redirect, sized in dp, from the loader.
     * While a request is in flight or a native ad is unseen, it reports a crash and returns
     * without throwing.
     */
    private synchronized void requestDfpAd(final BrandSafetyTargetingKeys brandSafetyKeys, List<String> neighboringUrls) {
        if (adRequest != null || unseenAd != null) {
            final Throwable throwable = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
            throwable.printStackTrace();
            CrashReporter.reportThrowable(throwable, null);
            return;
        }

        log.info("[AD-REQUEST-START] Requesting Ad from DFP...");
        Section section = FlipboardManager.getInstance2().getCurrentUser().findSectionById(sectionId);
        Pair<Integer, Integer> size = getAdViewSize();
        int adWidth = size.first;
        int adHeight = size.second;
        List<Ad> adList = new ArrayList<Ad>();
        Ad ad = new Ad();
        ad.ad_type = "native";
        ad.sub_type = "dfp_redirect";

        FeedItem feedItem = new FeedItem();
        feedItem.setType("dfp-redirect");
        ad.item = feedItem;
        adList.add(ad);
        AdManager adManager = this;
        adRequest = NativeAdHelper.loadAdsChained(adList, adWidth, adHeight, false, true, false, requestOptions, neighboringUrls, section, pageCount + 1,
                brandSafetyKeys)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally(() -> adManager.clearRequest())
                .subscribeWith(createAdCallback());
    }

    /**
     * Queries the server for the section's ads, optionally carrying an impression, then loads them
     * through the native loader. An empty ad list fails the stream, and the callback only logs the
     * failure. A request already in flight is reported and nothing starts.
     */
    private synchronized void requestFlintAd(boolean doNotFetchAd, final int pageIndex, String impressionValue,
                                             int pagesShownSinceLastAd, final AdEvent2 event,
                                             List<String> impressionTrackingUrls, BrandSafetyTargetingKeys brandSafetyKeys, List<String> neighboringUrls) {
        if (adRequest != null) {
            final Throwable throwable = new RuntimeException("Tried to get an ad when there was already a request in progress");
            throwable.printStackTrace();
            CrashReporter.reportThrowable(throwable, null);
            return;
        }
        final long startTime = System.currentTimeMillis();
        log.info("[AD-REQUEST-START] Requesting ad from Flint...");
        Section section = FlipboardManager.getInstance2().getCurrentUser().findSectionById(sectionId);
        String rootTopic = null;
        // Only topic sections that are not root topics send their root topic.
        if (section != null && section.isTopicSection() && !section.isRootTopicSection()) {
            rootTopic = section.getSectionMeta().getRootTopic();
        }

        String eventKey = null;
        String serverImpressionValue = null;
        // The impression fields are sent when there is a value or an event, and a timestamp goes
        // with them.
        boolean hasImpression = impressionValue != null || event != null;
        if (hasImpression) {
            serverImpressionValue = impressionValue;
            if (event != null) {
                eventKey = event.key;
            }
        }

        final Pair<Integer, Integer> size = getAdViewSize();
        final int adWidth = size.first;
        final int adHeight = size.second;
        AdHints adHints = section != null ? section.getSectionMeta().getAdHints() : null;
        AdUnit openAdUnit = adHints != null ? NativeAdHelper.findDfpAdUnit(adHints) : null;
        Map<String, Object> adTargetingParams = AdHelper.buildAdParams(false, false, pageCount + 1, true, openAdUnit,
                brandSafetyKeys, null, null);
        adRequest = AdRequests.fetchSectionAds(sectionId, pageIndex, serverImpressionValue, eventKey,
                hasImpression ? Long.valueOf(System.currentTimeMillis()) : null,
                pagesShownSinceLastAd > 0 ? Integer.valueOf(pagesShownSinceLastAd) : null, rootTopic,
                doNotFetchAd ? Boolean.valueOf(doNotFetchAd) : null, false, false, adTargetingParams, true, null)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<FlintObject>() {
                    @Override
                    public void accept(FlintObject result) {
                        final List<Ad> ads = result.ads;
                        // Throwing inside doOnNext turns an empty result into an error that
                        // reaches onError.
                        if (ads == null || ads.isEmpty()) {
                            throw new RuntimeException("No ad key in result object:");
                        }
                    }
                })
                .flatMap(new Function<FlintObject, Observable<AdHolder>>() {
                    @Override
                    public Observable<AdHolder> apply(FlintObject flintObject) {
                        Ad ad = null;
                        for (Ad item : flintObject.ads) {
                            // The first ad that is not a dfp_redirect decides the loader: a flcpm
                            // value on it picks the fallback loader, otherwise the chained one.
                            // Every ad gets the time elapsed since the request began.
                            if (ad == null && !"dfp_redirect".equals(item.sub_type)) {
                                ad = item;
                            }
                            item.setLoadingTime(System.currentTimeMillis() - startTime);
                        }
                        boolean isWaterfallAd = (ad != null && ad.flcpm != null);
                        if (isWaterfallAd) {
                            return NativeAdHelper.loadAdsWithFallback(flintObject.ads, adWidth, adHeight, false, true, false, requestOptions, neighboringUrls, section, pageCount + 1, brandSafetyKeys);
                        }
                        return NativeAdHelper.loadAdsChained(flintObject.ads, adWidth, adHeight, false, true, false, requestOptions, neighboringUrls, section, pageCount + 1, brandSafetyKeys);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // Clearing here, on completion, error or dispose, lets the next request
                        // start.
                        adRequest = null;
                    }
                })
                .subscribeWith(createAdCallback());

        // Impression tracking URLs fire once the request is subscribed, not when it succeeds.
        if (event == AdEvent2.IMPRESSION && impressionTrackingUrls != null && !impressionTrackingUrls.isEmpty()) {
            trackUrls(impressionTrackingUrls);
        }
    }

    /**
     * Calculates the range of pages in which the next ad may be inserted, limited by the number of grouped items
     */
    private Pair<Integer, Integer> getAdInsertionRange(int currentGroupedItemsSize) {
        // Without brand safety there is no range, so both targeting lists come out empty.
        if (!AdHelper.isBrandSafetyEnabled(false)) {
            return null;
        }

        int adInsertionRangeSize = AdHelper.getAdInsertionRangeFlipping();
        // The slot is one past the later of last ad page plus pacing and the furthest page shown.
        // lastAdPage 3, pacing 7 and lastPageIndexShown 5 give 11.
        int nextPageForAdInsertion = Math.max(lastAdPage + getCurrentAdPacing(), lastPageIndexShown) + 1;

        int adInsertionRangeStartPosition = nextPageForAdInsertion;
        int adInsertionRangeEndPosition = adInsertionRangeStartPosition + adInsertionRangeSize - 1;

        if (adInsertionRangeStartPosition > currentGroupedItemsSize) {
            log.debug("[Get Ad Insertion Range] ad insertion range start was beyond set of grouped items");
            // A start past the limit is pulled back to leave room for a full range: 8 groups with
            // range size 4 give start 4. A range larger than the group count starts at 0.
            adInsertionRangeStartPosition = Math.max(currentGroupedItemsSize - adInsertionRangeSize, 0);
        }

        if (adInsertionRangeEndPosition > currentGroupedItemsSize) {
            log.debug("[Get Ad Insertion Range] ad insertion range end was beyond set of grouped items");
            // The end is capped at the number of grouped items. With 10 grouped items the start
            // becomes 7 and the end 10.
            adInsertionRangeEndPosition = currentGroupedItemsSize;
        }

        // Null unless the end is strictly greater than the start, so an uncapped range size of 1
        // yields null.
        return (adInsertionRangeEndPosition - adInsertionRangeStartPosition > 0) ? new Pair<>(adInsertionRangeStartPosition, adInsertionRangeEndPosition) : null;
    }

    // ---- The names callers use ----

    /**
     * Ads clicked, or reported with a metric that relays the ad, as they happen.
     */
    public static final Observable<Ad> adEvents = adRelay.getStream();

    /**
     * The ads the user has seen or clicked, for views that react to them.
     */
    public static final SeenAds seenAds = new SeenAds();

    /**
     * Thin view of adRelay. Both stream methods return the shared stream, and markClicked posts to
     * it without any click tracking.
     */
    public static class SeenAds {
        public Observable<Ad> asObservable() {
            return adRelay.getStream();
        }

        public Observable<Ad> observable() {
            return adRelay.getStream();
        }

        public void markClicked(Ad ad) {
            adRelay.post(ad);
        }
    }

    /**
     * Same as create, under the name callers use.
     */
    public static AdManager createForSection(String sectionId, SizeProvider sizeProvider, Function1<AdHolder, Object> listener) {
        return create(sectionId, sizeProvider, listener);
    }

    /**
     * Same as trackAdClick, with no SDK click.
     */
    public static void logAdClick(String clickValue, List<String> clickTrackingUrls, Ad ad, boolean trackingFlag) {
        trackAdClick(clickValue, clickTrackingUrls, ad, trackingFlag);
    }

    /**
     * Same as performAdClick.
     */
    public static void onAdClicked(String clickValue, List<String> clickTrackingUrls, Ad ad, NativeCustomFormatAd customFormatAd,
                                   String assetName, boolean trackingFlag) {
        performAdClick(clickValue, clickTrackingUrls, ad, customFormatAd, assetName, trackingFlag);
    }

    /**
     * Each of the following one-argument-set forwarders sends the metric through logAdMetric with
     * no flag.
     */
    public static void logAdMetricSimple(String metric, Ad ad, boolean relayAd, boolean trackingFlag) {
        logAdMetric(metric, ad, relayAd, trackingFlag);
    }

    public static void submitMetric(String metric, Ad ad, boolean relayAd, boolean trackingFlag) {
        logAdMetric(metric, ad, relayAd, trackingFlag);
    }

    public static void sendMetric(String metric, Ad ad, boolean relayAd, boolean trackingFlag) {
        logAdMetric(metric, ad, relayAd, trackingFlag);
    }

    public static void trackAdMetric(String metric, Ad ad, boolean relayAd, boolean trackingFlag) {
        logAdMetric(metric, ad, relayAd, trackingFlag);
    }

    public static void logTap(String metric, Ad ad, boolean relayAd, boolean trackingFlag) {
        logAdMetric(metric, ad, relayAd, trackingFlag);
    }

    /**
     * Reports a player state change (pause, rewind, expand) with whether the sound is off.
     */
    public static void updateTrackingFor(String metric, Ad ad, boolean relayAd, Boolean muted) {
        // Sends the muted state as the flag, with the tracking flag always false.
        logAdMetricWithFlag(metric, ad, relayAd, muted, false);
    }

    public static void logAdMetricNow(String metric, Ad ad, boolean relayAd, Boolean flagValue, boolean trackingFlag) {
        logAdMetricWithFlag(metric, ad, relayAd, flagValue, trackingFlag);
    }

    public static void logAdMetricDuration(String metric, long value, Ad ad, boolean relayAd, Boolean flagValue, boolean trackingFlag) {
        logAdMetricValue(metric, value, ad, relayAd, flagValue, trackingFlag);
    }

    /**
     * Forwards unchanged to logAdMetricCounts, as does logAdMetricWithDuration below.
     */
    public static void logAdMetricWithValue(String metric, long value, Integer metricCount, Integer metricTotal, boolean trackingFlag) {
        logAdMetricCounts(metric, value, metricCount, metricTotal, trackingFlag);
    }

    public static void logAdMetricWithDuration(String metric, long value, Integer metricCount, Integer metricTotal, boolean trackingFlag) {
        logAdMetricCounts(metric, value, metricCount, metricTotal, trackingFlag);
    }

    /**
     * Set while ads wait for the user's consent status; the paginator asks for them once it is known.
     */
    public boolean pendingConsent;

    /**
     * Ends the ad session of a paginator that goes away: the request in flight is cancelled, the
     * ads not placed yet are dropped and no further ads are fetched.
     */
    public synchronized void destroy() {
        // Disposing also runs the request's doFinally. With adsEnabled false, later landing,
        // placement and discard calls return early until reset recomputes it.
        if (adRequest != null) {
            adRequest.dispose();
            adRequest = null;
        }
        pendingAd = null;
        unseenAd = null;
        adsEnabled = false;
    }
}
