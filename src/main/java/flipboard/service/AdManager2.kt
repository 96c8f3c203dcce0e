package flipboard.service

import android.os.Bundle
import android.view.View
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import util.RxUtils
import dk.dpToPx
import app.experiments.RemoteConfigFlags
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import flipboard.gui.FloaterManager
import flipboard.gui.MraidAdView
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.board.destroyAdResources
import flipboard.gui.section.item.AdCardView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager.AdEvent2
import flipboard.service.AdManager.AdHolder
import hi.AdQueryConfig
import hi.MeasurementHandle
import app.messaging.NoOpConsumer
import app.startup.CrashReporter
import flipboard.service.FlipboardManager
import app.startup.NativeAdHelper
import app.startup.FlipboardUiUtils
import ni.R
import time.DurationUtil
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlin.math.min
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Fetches and loads ads for a section and hands them over to the board for placement.
 */
class AdManager2(
    private val activity: FlipboardActivity,
    /**
     * Briefing mode or not
     */
    val isBriefingMode: Boolean,
    private val maxAdsPerSection: Int = -1,
    private val adQueryConfig: AdQueryConfig,
    /** Returns a map containing all the ads that are placed on the board */
    private val getPlacedAds: () -> TreeMap<Int, AdHolder>,
    /** Tries to place an ad on the board */
    private val tryToPlaceAd: (holder: AdHolder) -> Unit
) {
    /**
     * Counts ads reported shown by onItemShown; it feeds pacing and the cap check, the next
     * request is numbered adIndex + 1, and resetState sets it back to 0.
     */
    private var adIndex = 0
    /**
     * Holds the last loaded ad offered to tryToPlaceAd; while set, requestAd re-offers it instead
     * of fetching, until onItemShown or discardUnseenAds clears it.
     */
    private var pendingAd: AdHolder? = null
    /**
     * Non-null exactly while a load subscription is alive; the doFinally at the end of
     * subscribeAds sets it back to null, and requestAd treats non-null as a load in progress.
     */
    private var loadDisposable: Disposable? = null
    /**
     * Lazily created per-Ad arrays of five flags, looked up by Ad equality, emptied by resetState.
     */
    private val adFlags = HashMap<Ad, BooleanArray>()

    /** Whether a new ad may be fetched; turned back on by [enableFetching] and [resetState] */
    private var readyToFetch = true

    /**
     * The main ad fetching + loading process.
     */
    fun requestAd(
        section: Section,
        adQueryFeedId: String,
        adWidth: Int,
        adHeight: Int,
        minIndex: Int,
        itemsSinceLastAd: Int,
        minAdDelayMet: Boolean,
        floatingViewCoordinator: FloaterManager,
        getNeighboringUrls: (() -> List<String>)?,
        getBrandSafetyKeys: (() -> BrandSafetyTargetingKeys?)?
    ) {
        // On this device type no ad is ever requested.
        if (FlipboardManager.instance.isSamsungFold) {
            return
        }

        // Bail if one of the following is true
        // 1. We are not ready to fetch
        // 2. We are in the middle of another load
        // 3. We already have an ad after given index
        // 4. We have exceeded the ad cap for this section
        val fetchInProgressOrScheduled = loadDisposable != null
        // getLastPlacedAdIndex is -1 for an empty map, and the test is strictly greater: with
        // minIndex 10, a placed ad at 12 blocks the fetch, but one at exactly 10 does not.
        val adAlreadyOnboard = getLastPlacedAdIndex() > minIndex
        if (!readyToFetch || fetchInProgressOrScheduled || adAlreadyOnboard || isAdCapReached()) {
            return
        }
        // Try to reuse the pending ad first
        val currentPending = pendingAd
        // Placement of the pending ad is left to tryToPlaceAd; no new fetch starts while it is
        // still pending.
        if (currentPending != null) {
            tryToPlaceAd(currentPending)
            return
        }
        val adsPerSection = getAdPacing(section.remoteId)
        val eligibleItemCount = AdHelper.adPrepNgl

        // If not enough items have been shown on the board since the last ad, bail
        if (!isBriefingMode) {
            // Items still to wait for: with pacing 5 and ad prep 2 this is 3; ad prep 0 gives 5;
            // ad prep 7 gives -2, clamped to 0; ad prep -1 means no wait at all.
            val itemsNeeded = if (eligibleItemCount == -1) 0 else (adsPerSection - eligibleItemCount).coerceIn(0, adsPerSection)
            AdManager.log.debug("Ad prep = $eligibleItemCount, Ad pacing = $adsPerSection, items shown since last ad = $itemsSinceLastAd")
            // Briefing mode skips this pacing wait entirely.
            if (itemsSinceLastAd < itemsNeeded) return
        }

        // retrieve brand safety keys when brand safety is turned on and the getBrandSafetyKeys is not null.
        var brandSafetyKeys: BrandSafetyTargetingKeys? = null
        // With brand safety on, a missing callback or null keys aborts the request, so no
        // untargeted ad is fetched.
        if (AdHelper.isBrandSafetyEnabled(isBriefingMode)) {
            if (getBrandSafetyKeys == null) {
                return
            } else {
                val fetchedKeys = getBrandSafetyKeys.invoke()
                if (fetchedKeys != null) {
                    AdManager.log.debug("Brand Safety tags ${fetchedKeys.tags}, Keywords: ${fetchedKeys.keywords}, Adjacent topics: ${fetchedKeys.adjacentTopics}, Content Urls: ${fetchedKeys.contentUrls}")
                    brandSafetyKeys = fetchedKeys
                } else {
                    return
                }
            }
        }
        // A null callback counts as no neighbouring URLs.
        val neighboringUrls = getNeighboringUrls?.invoke() ?: emptyList()
        AdManager.log.info("[Neighboring URLs] ${neighboringUrls.joinToString()}")

        // A debug preference shows a toast describing each fetch; it does not change the request.
        if (SettingsPrefs.getGlobalSharedPrefs().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
            val toastMsg = if (isBriefingMode) "Fetching next ad" else "Fetching next ad after $itemsSinceLastAd items since last ad, Ad Prep=$eligibleItemCount Ad Pacing=$adsPerSection"
            CustomToast.showToastWithIconOnActivity(activity, toastMsg)
        }

        // Start time is used to stamp loadingTime on every Flint ad once the response arrives.
        val adLoadStartTime = System.currentTimeMillis()
        // A debug preference skips Flint and loads a single locally built native ad of sub_type
        // dfp_redirect, with pacing copied into both minimum-before-shown fields.
        val source = if (SettingsPrefs.getGlobalSharedPrefs().getBoolean("pref_key_enable_dfp_direct_request", false)) {
            AdManager.log.debug("Requesting an Ad from DFP")
            val ad = Ad().apply {
                ad_type = "native"
                sub_type = "dfp_redirect"
                item = FeedItem().apply {
                    type = "dfp-redirect"
                }
                min_items_before_shown = adsPerSection
                min_pages_before_shown = adsPerSection
            }
            NativeAdHelper.loadAdsChained(
                    listOf(ad),
                    adWidth,
                    adHeight,
                    isBriefingMode,
                    isPersistentVideoAllowed(),
                    true,
                    adQueryConfig,
                    neighboringUrls,
                    section,
                    adIndex + 1,
                    brandSafetyKeys
            )
        } else {
            AdManager.log.debug("Requesting an Ad from Flint")
            // Flint path: fetch the section's ads, then load them natively with the DFP ad unit
            // from the section's adHints when present.
            RxUtils.applySchedulers(AdRequests.fetchSectionAds(
                    adQueryFeedId,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    isBriefingMode,
                    true,
                    AdHelper.buildAdParams(
                            true,
                            isBriefingMode,
                            adIndex + 1,
                            isPersistentVideoAllowed(),
                            section.meta.adHints?.let { NativeAdHelper.findDfpAdUnit(it) },
                            brandSafetyTargeting = brandSafetyKeys
                    ),
                            isPersistentVideoAllowed())
            )
                    .doOnNext { flintObject ->
                        if (flintObject.ads.isNullOrEmpty()) {
                            // An empty or null ad list becomes a stream error; the load ends,
                            // doFinally clears loadDisposable, and a later requestAd may try
                            // again.
                            throw RuntimeException("No ads in result object")
                        }
                    }
                    .map { it.ads }
                    .flatMap { ads ->
                        ads.onEach { ad -> ad.loadingTime = System.currentTimeMillis() - adLoadStartTime }
                        // Waterfall is chosen when the first ad that is not a dfp_redirect carries
                        // an flcpm; if every ad is a dfp_redirect, firstOrNull is null and the
                        // chained loader is used. Only the chained loader receives the
                        // neighbouring URLs.
                        val isWaterfall = ads.firstOrNull { it.sub_type != "dfp_redirect" }?.flcpm != null
                        if (isWaterfall) {
                            NativeAdHelper.loadAdsWithFallback(
                                    ads,
                                    adWidth,
                                    adHeight,
                                    isBriefingMode,
                                    isPersistentVideoAllowed(),
                                    true,
                                    adQueryConfig,
                                    emptyList(),
                                    section,
                                    adIndex + 1,
                                    brandSafetyKeys
                            )
                        } else {
                            NativeAdHelper.loadAdsChained(
                                    ads,
                                    adWidth,
                                    adHeight,
                                    isBriefingMode,
                                    isPersistentVideoAllowed(),
                                    true,
                                    adQueryConfig,
                                    neighboringUrls,
                                    section,
                                    adIndex + 1,
                                    brandSafetyKeys
                            )
                        }
                    }
        }
        // Fetching and placement both happen inside subscribeAds; this method only builds the
        // source.
        subscribeAds(source, section, adWidth, minAdDelayMet, floatingViewCoordinator)
    }

    /**
     * Turns a stream of loaded holders into placements: MRAID and persistent-video ads get their
     * views built first, then each holder is stamped with pacing, stored as pendingAd and offered
     * to the board.
     */
    private fun subscribeAds(
        holders: Observable<AdHolder>,
        section: Section,
        maxWidth: Int,
        minAdDelayMet: Boolean,
        floatingViewCoordinator: FloaterManager
    ) {
        // Pacing is read again here so every emitted holder carries the current value.
        val adsPerSection = getAdPacing(section.remoteId)

        // Dispose of any load in progress before subscribing to the new load sequence
        loadDisposable?.dispose()
        // The previous load is disposed before the new one is stored, so the old chain's doFinally
        // clears the field before the new disposable is assigned. Downstream work is observed on
        // the main thread.
        loadDisposable = RxUtils.observeOnMainThread(holders
                // For mraid ads, we need to first load the MraidView
                .flatMap { adHolder: AdHolder ->
                    val ad = adHolder.ad
                    // Only standard ads whose item is MRAID need this step. Valid ones build an
                    // MraidAdView and emit once it has loaded, within the configured timeout;
                    // invalid ones pass through unchanged.
                    if (ad.ad_type == "standard" && ad.item?.isMraidAd == true) {
                        if (ad.isValid()) {
                            RxUtils.subscribeOnMainThread(Observable.create<AdHolder> { emitter ->
                                val mraidView = MraidAdView(
                                        activity,
                                        if (!isBriefingMode) {
                                            // Outside briefing the width is converted from dp to
                                            // pixels; briefing passes null.
                                            dpToPx(maxWidth, activity)
                                        } else null
                                )
                                // The load callback is assigned before setAd, so a load that
                                // completes during setAd still emits.
                                mraidView.onMraidViewLoaded = {
                                    emitter.onNext(adHolder)
                                    emitter.onComplete()
                                }
                                mraidView.setAd(ad.item)
                                adHolder.view = mraidView
                            })
                                    .timeout(
                                            ConfigManager.getConfig().briefingMraidAdsTimeoutSeconds.toLong(),
                                            TimeUnit.SECONDS
                                    )
                                    .doOnError {
                                        // On timeout or another error the ad is reported as
                                        // unplaced, which does nothing if its impression was
                                        // already logged, and the error is reported.
                                        trackImpression(ad, ad.impression_tracking_urls, AdEvent2.UNPLACED)
                                        CrashReporter.reportThrowable(it)
                                    }
                        } else {
                            Observable.just(adHolder)
                        }
                    } else {
                        Observable.just(adHolder)
                    }
                })
                // Video ads are their own thing so they get their own special treatment
                .flatMap flatMapVideoAds@{ adHolder: AdHolder ->
                    val feedItem = adHolder.ad.item
                    // Both values may be null; the DFP branch requires refItem and skips
                    // setNativeAd when no unified native ad exists.
                    val unifiedNativeAd = feedItem?.dfpUnifiedNativeAd
                    val refItem = feedItem?.refersTo
                    when {
                        // Persistent video
                        adHolder.ad.isVast() && isPersistentVideoSupported() && !minAdDelayMet -> {
                            // VAST persistent video applies only when supported and the minimum ad
                            // delay is not yet met; fetching stops until enableFetching or
                            // resetState turns it back on.
                            readyToFetch = false
                            Observable.create<AdHolder> { emitter ->
                                val layoutId = if (!isBriefingMode) {
                                    // Briefing mode uses its own layout for the persistent video
                                    // view.
                                    R.layout.item_persistent_video_ad
                                } else R.layout.item_persistent_video_briefing_ad

                                val view = PersistentVideoAdView(activity, layoutId)
                                // The view is bound with this manager, so it can reach methods
                                // such as trackImpression and enableFetching.
                                view.bindAd(this@AdManager2, section, adHolder.ad, true)
                                adHolder.adViewHolder = view

                                // Emit at once if the view is already laid out; otherwise wait for
                                // the first layout change, and remove the listener there so the
                                // holder is emitted only once.
                                if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
                                    emitter.onNext(adHolder)
                                    emitter.onComplete()
                                } else {
                                    view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                        override fun onLayoutChange(
                                            view: View, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                                        ) {
                                            view.removeOnLayoutChangeListener(this)
                                            emitter.onNext(adHolder)
                                            emitter.onComplete()
                                        }
                                    })
                                }
                                // add the view to the floating view coordinator
                                floatingViewCoordinator.addFloater(view, adHolder.ad.position)
                            }
                        }
                        // DFP video
                        adHolder.ad.isDfpPersistentVideo() && refItem != null &&
                                isDfpPersistentVideoEnabled && !minAdDelayMet -> {
                            // DFP persistent video also stops fetching; the coordinator's
                            // collapseCallback turns it back on.
                            readyToFetch = false
                            // Passed to every click log from this card.
                            val useAdWatermark = true
                            Observable.create<AdHolder> { emitter ->
                                val adItemMargin = activity.resources.getDimensionPixelSize(R.dimen.item_margin)
                                val layoutId = if (!isBriefingMode)
                                    R.layout.item_article_ad_download
                                else R.layout.item_article_ad_download_briefing
                                val item = AdCardView.create(
                                        activity,
                                        layoutId,
                                        true,
                                        maxWidth = if (!isBriefingMode) dpToPx(maxWidth, activity) else null
                                )
                                val nativeAdView = item.nativeAdView
                                if (!isBriefingMode) {
                                    nativeAdView.setPadding(
                                        nativeAdView.paddingLeft, adItemMargin,
                                        nativeAdView.paddingRight, adItemMargin
                                    )
                                }
                                if (unifiedNativeAd != null) {
                                    nativeAdView.setNativeAd(unifiedNativeAd)
                                }
                                item.setItem(feedItem, section)
                                // Clicks are logged with the values of the item the ad refers to.
                                item.setOnClickListener {
                                    AdManager.logAdClick(
                                        refItem.clickValue,
                                        refItem.clickTrackingUrls, refItem.flintAd, useAdWatermark
                                    )
                                }
                                // On the first session while the holder's impression is unlogged,
                                // the seen time is stored, which then gates
                                // isPersistentVideoAllowed, and the referred Flint ad's impression
                                // is tracked.
                                item.setOnSessionBegun {
                                    if (!adHolder.ad.impressionLogged) {
                                        markPersistentVideoSeen()
                                        val flintAd = refItem.flintAd
                                        if(flintAd != null)
                                            trackImpression(flintAd,
                                                flintAd.impression_tracking_urls,
                                                AdEvent2.IMPRESSION,
                                                null,
                                                null)
                                    }
                                }
                                // The card is wrapped as a floater, and the floater's view is what
                                // must be laid out before emitting.
                                val floater = item.toFloater()
                                adHolder.adViewHolder = floater

                                if (ViewCompat.isLaidOut(floater.view) &&
                                        !floater.view.isLayoutRequested
                                ) {
                                    emitter.onNext(adHolder)
                                    emitter.onComplete()
                                } else {
                                    floater.view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                        override fun onLayoutChange(
                                            view: View, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                                        ) {
                                            view.removeOnLayoutChangeListener(this)
                                            emitter.onNext(adHolder)
                                            emitter.onComplete()
                                        }
                                    })
                                }

                                // The floater is registered under the ad's position; collapsing it
                                // re-enables fetching.
                                floatingViewCoordinator.addFloater(floater, adHolder.ad.position)
                                floatingViewCoordinator.collapseCallback = { enableFetching() }
                            }
                        }
                        else -> {
                            // Any other ad re-enables fetching, which also ends the pause set by
                            // replaceUnsafeAd.
                            readyToFetch = true
                            Observable.just(adHolder)
                        }
                    }
                }
                .doOnNext { adHolder ->
                    adHolder.ad.min_items_before_shown = adsPerSection
                    // Pacing is written into both minimum-before-shown fields of every loaded ad.
                    adHolder.ad.min_pages_before_shown = adsPerSection
                    // Stored before the placement attempt, so an ad the board declines is
                    // re-offered by the next requestAd.
                    pendingAd = adHolder
                    tryToPlaceAd(adHolder)
                }
                // Clear the load once it has ended
                .doFinally { loadDisposable = null }
                // Subscribe to the entire observable stack
                .subscribeWith(NoOpConsumer<AdHolder>())
    }

    /**
     * resetState runs first, then the load is disposed; disposing triggers the chain's doFinally,
     * which clears loadDisposable.
     */
    fun release(){
        resetState()
        loadDisposable?.dispose()
    }

    /**
     * Must run on the UI thread. Drops the pending ad and every placed ad keyed strictly after
     * firstAdIndex: clearing the tailMap view removes them from the board's map. Each dropped ad
     * is reported unplaced. Placed ones also have their resources destroyed, but the pending one
     * does not. Keys come back in ascending order: with ads at 3, 9 and 15 and firstAdIndex 9,
     * only 15 is removed and returned.
     */
    fun discardUnseenAds(firstAdIndex: Int): Set<Int> {
        FlipboardUiUtils.checkUiThread("AdManager:discardUnseenAds")
        val deletedAdPositions = LinkedHashSet<Int>()
        val unimpressedAds = ArrayList<AdHolder>()
        pendingAd?.let { unimpressedAds.add(it) }
        pendingAd = null
        val unseenAds = getPlacedAds().tailMap(firstAdIndex, false)
        for (unseenAd in unseenAds.entries) {
            deletedAdPositions.add(unseenAd.key)
            unimpressedAds.add(unseenAd.value)
            unseenAd.value.destroyAdResources()
        }
        unseenAds.clear()
        unimpressedAds.forEach { trackImpression(it.ad, it.ad.impression_tracking_urls, AdEvent2.UNPLACED) }
        return deletedAdPositions
    }

    fun getAdPacing(sectionId: String): Int {
        // Pacing depends on the section and on how many ads have been shown so far.
        return AdManager.getAdPacing2(sectionId, adIndex, true)
    }

    fun getLastPlacedAdIndex(): Int {
        // Returns -1 when nothing is placed.
        return getPlacedAds().lastEntry()?.key ?: -1
    }

    fun getPlacedAdsRange(
        fromIndex: Int,
        fromInclusive: Boolean,
        toIndex: Int,
        toInclusive: Boolean
    ): MutableMap<Int, AdHolder> {
        // The returned map is a view backed by the board's map, so writes to it go through.
        return getPlacedAds().subMap(fromIndex, fromInclusive, toIndex, toInclusive)
    }

    fun getAdFlags(ad: Ad): BooleanArray {
        // The first call for an Ad stores five false flags; later calls return the same array, so
        // callers change the flags in place.
        return adFlags[ad] ?: run {
            booleanArrayOf(false, false, false, false, false).also {
                adFlags[ad] = it
            }
        }
    }

    fun enableFetching() {
        readyToFetch = true
    }

    /**
     * Counts the shown ad and drops the pending one, so the next request fetches a fresh ad.
     */
    fun onItemShown() {
        adIndex++
        pendingAd = null
    }

    /**
     * Removes an unsafe ad's floater and resources, then loads either its Flint backup or the same
     * Ad turned into a no-ad, with width 0 and the delay treated as unmet. Fetching pauses until
     * the replacement passes through subscribeAds. An analytics event records which method was
     * used.
     */
    fun replaceUnsafeAd(adHolder: AdHolder, section: Section, floatingViewCoordinator: FloaterManager) {
        floatingViewCoordinator.removeFloater(adHolder.ad.position)
        adHolder.destroyAdResources()

        val method: String
        // A non-null Flint backup decides the replacement path.
        val backupAdHolder = adHolder.flintAd
        if (backupAdHolder != null) {
            readyToFetch = false
            AdManager.log.info("> Replacing it with the Flint backup Ad")
            method = "brand_safety_flint_ad"
            backupAdHolder.impressionReason = method
            subscribeAds(
                    NativeAdHelper.loadAdsChained(
                            listOf(backupAdHolder),
                            0,
                            0,
                            isBriefingMode,
                            isPersistentVideoAllowed(),
                            true,
                            adQueryConfig,
                            emptyList(),
                            section,
                            adIndex + 1
                    ),
                    section,
                    0,
                    false,
                    floatingViewCoordinator
            )
        } else {
            readyToFetch = false
            AdManager.log.info("> Replacing it with a no-ad")

            method = "brand_safety_dropped"
            adHolder.ad.impressionReason = method
            // With item set to null, the content_type logged below is an empty string on this
            // path.
            adHolder.ad.ad_type = "no-ad"
            adHolder.ad.item = null
            subscribeAds(
                    NativeAdHelper.loadAdsChained(
                            listOf(adHolder.ad),
                            0,
                            0,
                            isBriefingMode,
                            isPersistentVideoAllowed(),
                            true,
                            adQueryConfig,
                            emptyList(),
                            section,
                            adIndex + 1
                    ),
                    section,
                    0,
                    false,
                    floatingViewCoordinator
            )
        }

        // The event records the dropped ad's sub_type, item type and replacement method.
        val params = Bundle().apply {
            putString("content", adHolder.ad.sub_type)
            putString("content_type", adHolder.ad.item?.type ?: "")
            putString("method", method)
        }
        FlipboardManager.instance.firebaseAnalytics.logEvent("brand_safety_ad_dropped", params)
    }

    /**
     * Returns the indices of ad items containing WebView up till the given position
     */
    fun getWebViewAdIndices(position: Int): Set<Int> {
        // Returns an empty set when no ads are placed.
        val last = getLastPlacedAdIndex()
        if (last < 0) return emptySet()

        // Get all the ad items with webview up till the given position
        val adItems = getPlacedAds().headMap(min(position, last), position > last)
                .filter { it.value.ad.item?.isAdWithWebView ?: false }

        // Return the indices of the filtered items
        return if (adItems.isNotEmpty()) adItems.keys else emptySet()
    }

    /**
     * Resets the ad state and destroys the placed ads that contain a WebView.
     */
    fun resetState() {
        // Placed WebView ads have their resources destroyed but stay in the board's map; pendingAd
        // and loadDisposable are left unchanged.
        adIndex = 0
        val adHolderValues = getPlacedAds().values
        // Filter for ads containing web views
        val webViewAds = adHolderValues.filter { it.ad.item?.isAdWithWebView ?: false }

        for (adHolder in webViewAds) {
            adHolder.destroyAdResources()
        }
        adFlags.clear()
        readyToFetch = true
    }

    fun trackImpression(ad: Ad, urls: List<String>?, event: AdEvent2, measurementHandle: MeasurementHandle? = null, view: View? = null) {
        // Already-logged impressions are skipped, and the measurement handle is ended on the main
        // thread.
        if (!ad.impressionLogged) {
            AdManager.trackImpression(ad.getImpressionValue(), event, urls, isBriefingMode, ad, view)
            FlipboardManager.instance.runOnMainThread {
                measurementHandle?.end()
            }
        }
    }

    private fun isPersistentVideoAllowed(): Boolean {
        // A numeric string in this preference overrides the configured cap in seconds; when absent
        // it reads as -1, meaning the config value is used.
        val prefsKey = "pref_key_persistent_video_ad_frequency_cap_override"
        val secondsCapFromPrefs = RxUtils.getStringPref(
                SettingsPrefs.getGlobalSharedPrefs(), prefsKey)?.toInt() ?: -1

        val allowedSeconds: Long =
                if (secondsCapFromPrefs == -1) ConfigManager.getConfig().showPersistentVideoTimeoutSeconds.toLong()
                else secondsCapFromPrefs.toLong()

        val sharedPrefs = SettingsPrefs.getGlobalSharedPrefs()
        val lastTimeMillis = sharedPrefs.getLong("last_persistent_video_ad_seen", 0)
        // Allowed only when strictly more time than the cap has passed: with a 3600 s cap and the
        // last view 30 minutes ago, this is false. With no stored view the time defaults to 0, so
        // the check passes.
        return (System.currentTimeMillis() - lastTimeMillis) > DurationUtil.secondsToMillis(allowedSeconds)
    }

    private fun isAdCapReached(): Boolean {
        // -1 means no cap; with a cap of 3, the cap is reached once adIndex is 3.
        return maxAdsPerSection != -1 && adIndex >= maxAdsPerSection
    }

    companion object {
        const val MAX_ADS = 8

        /**
         * Read from the config setting on every access.
         */
        val isDfpPersistentVideoEnabled: Boolean
            get() = ConfigProvider.getConfigSetting().enableBriefingDfpPersistentVideoAds

        fun isPersistentVideoSupported(): Boolean {
            return RemoteConfigFlags.isBriefingVideoAdsEnabled
        }

        /**
         * Stores the view time that isPersistentVideoAllowed compares against.
         */
        fun markPersistentVideoSeen() {
            SettingsPrefs.getGlobalSharedPrefs().edit {
                putLong("last_persistent_video_ad_seen", System.currentTimeMillis())
            }
        }

        /**
         * Removing the key makes the stored time read as 0, so the next check allows persistent
         * video again.
         */
        fun clearPersistentVideoSeen() {
            SettingsPrefs.getGlobalSharedPrefs().edit {
                remove("last_persistent_video_ad_seen")
            }
        }
    }
}
