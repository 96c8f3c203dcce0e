/*
 * Decides, for each video item, whether to request a pre-roll ad and turns the result into an IMA
 * ad tag URI. tryToLoadAd checks, in order, an in-flight fetch, the minimum app version, content
 * duration, whether an ad has played since foregrounding, seconds since the last ad and a random
 * roll, and carries the chosen reason in a PrerollInfo. On a fetch, the section ad request's first
 * ad, or no ad on error, goes to ImaAdHelper and the URI reaches the emitter. onAdEvent,
 * onVideoChanged and the foreground listener, active only after subscribeToAppEvents, update the
 * pacing state the next call reads.
 */
package flipboard.service

import android.util.Log
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import flipboard.util.FlipLogger
import flipboard.util.ImaAdHelper
import java.util.concurrent.TimeUnit
import app.messaging.NoOpConsumer
import util.ForegroundState
import util.RxUtils
import app.startup.CrashReporter
import app.startup.NativeAdHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

object PrerollVideoAdManager {
    private val log = FlipLogger.createLogger("preroll_video_ad_manager")
    /**
     * Lets subscribeToAppEvents add the foreground subscription only once.
     */
    private var foregroundListenerSubscribed = false
    /**
     * Non-null while a section ad request runs; tryToLoadAd refuses new fetches until doFinally
     * clears it.
     */
    private var currentAdFetch: Disposable? = null
    private var lastAdStartTime: Long = 0L // to compute frequency cap
    private var adPlayedSinceForeground = false // reset when the app is opened or foregrounded
    /**
     * Holds the flag last passed to onAdEvent; onVideoChanged consumes it to send the next video
     * down the first_video path.
     */
    private var guaranteedAdNext = false

    /**
     * Returns null when AdHelper reports brand safety off for the current do-not-track setting;
     * otherwise packs the item's tags, keywords, adjacent topics and video URL into targeting
     * keys.
     */
    fun getBrandSafetyInfo(feedItem: FeedItem): BrandSafetyTargetingKeys? {
        return if (AdHelper.isBrandSafetyEnabled(FlipboardManager.peekInstance().isDoNotTrackEnabled())) {
            // Prefers the H.264 URL; if both are null, the URL set is empty and the URL argument
            // is null.
            val videoUrl = feedItem.h264URL ?: feedItem.videoUrl;
            BrandSafetyTargetingKeys(
                feedItem.getBrandSafetyTags(),
                feedItem.getBrandSafetyKeywords().toSet(),
                feedItem.getBrandSafetyAdjacentTopics().toSet(),
                setOfNotNull(videoUrl),
                videoUrl,
                if (feedItem.getBrandSafetyTags().isNotEmpty()) {
                    // The last argument has three values: tags ["b:clean", "x"] give true, ["x"]
                    // gives false, and no tags give null.
                    feedItem.getBrandSafetyTags().contains("b:clean")
                } else {
                    null
                }
            )
        } else {
            null
        }
    }

    /**
     * Only the first call subscribes; the returned Disposable is not kept, so nothing here ever
     * disposes it.
     */
    fun subscribeToAppEvents() {
        if (foregroundListenerSubscribed) return
        ForegroundState.events()
            .doOnNext(AppForegroundListener)
            .subscribe()
        foregroundListenerSubscribed = true
    }

    fun onAdEvent(event: AdEvent, f: Boolean) {
        // Overwritten on every event, so only the value passed with the latest event reaches
        // onVideoChanged.
        guaranteedAdNext = f;
        if (event.type != AdEvent.AdEventType.AD_PROGRESS) {
            if (log.isEnabled) {
                Log.d(
                    if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                    "ad event: ${event.type.name}"
                )
            }
            event.adData?.let {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "ad event log: $it"
                    )
                }
            }
        }
        // A started ad turns pacing on: later calls skip the first_video branch and measure the
        // frequency cap from this timestamp.
        if (event.type == AdEvent.AdEventType.STARTED) {
            lastAdStartTime = System.currentTimeMillis()
            adPlayedSinceForeground = true
        }
    }

    fun onVideoChanged() {
        if (guaranteedAdNext) {
            guaranteedAdNext = false
            // Clearing this sends the next tryToLoadAd down the first_video branch, unless an
            // earlier check (fetch in progress, version, duration) stops it first.
            adPlayedSinceForeground = false
            if (log.isEnabled) {
                Log.d(
                    if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                    "video changed while playing ad, next video will have guaranteed ad"
                )
            }
        }
    }

    // Decides whether a pre-roll ad should be fetched for this item. The returned observable
    // emits a PrerollInfo carrying the reason for the outcome and, when an ad tag could be
    // built, its IMA ad tag URI. Reasons for no ad include a fetch already in progress,
    // incompatible app version, short content duration or ad pacing.
    fun tryToLoadAd(
        section: Section,
        item: FeedItem,
    ): Observable<PrerollInfo> {
        val currentTime = System.currentTimeMillis()
        val timeSinceLastAd = currentTime - lastAdStartTime
        // toSeconds truncates, so an ad that started 119,999 ms ago counts as 119 seconds.
        val secondsSinceLastAd = TimeUnit.MILLISECONDS.toSeconds(timeSinceLastAd)
        var shouldFetch = false
        val prerollInfo: PrerollInfo
        // The first matching branch wins, so a running fetch outranks everything, and the
        // frequency cap and roll apply only once an ad has played since foregrounding.
        when {
            // This is checked only when the observable is built; subscribing again to an
            // observable returned earlier runs fetchPrerollAd without this check.
            currentAdFetch != null -> {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress"
                    )
                }
                prerollInfo = PrerollInfo(PrerollReason.pre_roll_fetch_in_progress)
            }
            !AdHelper.isVersionSupported(
                ConfigManager.config.prerollVideoMinAppVersion,
                false
            ) -> {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.3.18 " +
                            "(requires ${ConfigManager.config.prerollVideoMinAppVersion})"
                    )
                }
                prerollInfo = PrerollInfo(PrerollReason.incompatible_app_version)
            }
            // A duration of 0 or less skips this check; with a minimum of 30, duration 20 is
            // rejected and 45 moves on.
            item.duration > 0 && item.duration < ConfigManager.config.prerollVideoAdMinContentDuration -> {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "[tryToLoadAd] skip since video duration is under given threshold of ${ConfigManager.config.prerollVideoAdMinContentDuration}"
                    )
                }
                prerollInfo = PrerollInfo(PrerollReason.duration_threshold)
            }
            !adPlayedSinceForeground -> {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app"
                    )
                }
                prerollInfo = PrerollInfo(PrerollReason.first_video)
                shouldFetch = true
            }
            // Example: with a minimum of 120 and the last ad started 90 s ago, 90 < 120 gives
            // frequency_cap; at 120 s or more the roll below decides.
            secondsSinceLastAd < ConfigManager.config.prerollVideoAdPacingMinSecondsBetweenAds -> {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $secondsSinceLastAd " +
                            "(requires >= ${ConfigManager.config.prerollVideoAdPacingMinSecondsBetweenAds})"
                    )
                }
                prerollInfo = PrerollInfo(PrerollReason.frequency_cap)
            }
            else -> {
                // The range is inclusive, so with a configured percent of 30, rolls of 1 to 30
                // fetch and 31 to 100 skip; 0 never fetches and 100 always does.
                val rollToCallAd = (1..100).random()
                if (rollToCallAd > ConfigManager.config.prerollVideoAdPacingPercentToCallAd) {
                    if (log.isEnabled) {
                        Log.d(
                            if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                            "[tryToLoadAd] lucky! no ad! rolled a $rollToCallAd (requires <= ${ConfigManager.config.prerollVideoAdPacingPercentToCallAd} to load ad)"
                        )
                    }
                    prerollInfo = PrerollInfo(PrerollReason.dont_show_ad)
                } else {
                    if (log.isEnabled) {
                        Log.d(
                            if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                            "[tryToLoadAd] fetching pre-roll video ad, rolled a $rollToCallAd (requires <= ${ConfigManager.config.prerollVideoAdPacingPercentToCallAd} to load ad)"
                        )
                    }
                    prerollInfo = PrerollInfo(PrerollReason.show_ad)
                    shouldFetch = true
                }
            }
        }
        // The decision above is fixed when tryToLoadAd is called; the fetch starts only on
        // subscription, and each subscription calls fetchPrerollAd with the same PrerollInfo
        // instance.
        return Observable.create { emitter: ObservableEmitter<PrerollInfo> ->
            fetchPrerollAd(
                shouldFetch,
                item,
                section,
                prerollInfo,
                emitter
            )
        }
    }

    /**
     * Either emits the precomputed PrerollInfo and completes at once, or starts a section ad
     * request whose listeners emit a PrerollInfo and complete the emitter, on success or on error.
     */
    private fun fetchPrerollAd(
        fetch: Boolean,
        item: FeedItem,
        section: Section,
        prerollInfo: PrerollInfo,
        emitter: ObservableEmitter<PrerollInfo>
    ) {
        if (fetch) {
            // Computed once, so the request targeting and the IMA URI built by either listener use
            // the same keys.
            val brandSafetyInfo = getBrandSafetyInfo(item);
            // Storing the Disposable makes later tryToLoadAd calls report
            // pre_roll_fetch_in_progress; the DFP ad unit comes from the section's adHints, or is
            // null when there are none.
            currentAdFetch = RxUtils.observeOnMain(
                RxUtils.subscribeOnIo(
                    AdRequests.fetchSectionAds(
                        section.remoteId,
                        0,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        FlipboardManager.peekInstance().isDoNotTrackEnabled(),
                        true,
                        AdHelper.buildAdParams(
                            section.hasSpecialHeader(),
                            FlipboardManager.peekInstance().isDoNotTrackEnabled(),
                            0,
                            true,
                            section.meta.adHints?.let { adHints -> NativeAdHelper.findDfpAdUnit(adHints) },
                            brandSafetyInfo
                        ),
                        sourceTag = "preroll"
                    )
                )
            )
                .doOnNext(AdResponseValidator)
                .map(AdExtractor)
                .doOnNext(
                    AdLoadedListener(
                        section,
                        item,
                        brandSafetyInfo,
                        prerollInfo,
                        emitter
                    )
                )
                .doOnError(
                    AdErrorListener(
                        section,
                        item,
                        brandSafetyInfo,
                        prerollInfo,
                        emitter
                    )
                )
                .doFinally {
                    // Runs on completion, error or disposal, so a failed request never leaves the
                    // in-progress guard set.
                    clearCurrentAdFetch()
                }
                .subscribeWith(NoOpConsumer<Ad>())
        } else {
            // No fetch: the reason chosen in tryToLoadAd, such as frequency_cap, is the only item
            // delivered.
            emitter.onNext(prerollInfo)
            emitter.onComplete()
        }
    }

    private fun clearCurrentAdFetch() {
        currentAdFetch = null
    }

    // Fails the stream when the flint response carries no ads
    private object AdResponseValidator : Consumer<FlintObject> {
        override fun accept(it: FlintObject) {
            // check throws IllegalStateException, which turns the stream into an error and routes
            // it to AdErrorListener for the fallback.
            check(RxUtils.hasItems(it.ads)) { "No ads in result object" }
        }
    }

    private object AdExtractor : Function<FlintObject, Ad> {
        override fun apply(
            it: FlintObject
        ): Ad {
            // Only the first ad is used; this relies on AdResponseValidator running earlier in the
            // chain.
            return it.ads[0]
        }
    }

    /**
     * Turns the flint ad into an IMA ad tag URI and finishes the outer observable with the result.
     */
    private class AdLoadedListener(
        private val section: Section,
        private val feedItem: FeedItem,
        private val brandSafetyKeys: BrandSafetyTargetingKeys?,
        private val prerollInfo: PrerollInfo,
        private val emitter: ObservableEmitter<PrerollInfo>
    ) : Consumer<Ad> {
        override fun accept(flintAd: Ad) {
            if (log.isEnabled) {
                Log.d(
                    if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                    "[tryToLoadAd] received a flint ad -- type: ${flintAd.ad_type}, subtype: ${flintAd.sub_type}"
                )
            }
            val imaAdTagUri =
                ImaAdHelper.buildPrerollUri(section, feedItem, flintAd, brandSafetyKeys)
            imaAdTagUri?.let {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "[tryToLoadAd] IMA ad tag URI created successfully: $imaAdTagUri"
                    )
                }
                // Mutates the shared PrerollInfo, keeping its reason (first_video or show_ad) and
                // adding the URI.
                prerollInfo.adTagUri = it
                emitter.onNext(prerollInfo)
            } ?: run {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "[tryToLoadAd] failed to create IMA ad tag URI"
                    )
                }
                // A new PrerollInfo replaces the original reason, so callers see
                // failed_to_create_tag, and this code sets no URI on it.
                emitter.onNext(PrerollInfo(PrerollReason.failed_to_create_tag))
            }
            emitter.onComplete()
        }
    }

    /**
     * Handles a failure of the request, validator or extractor by building a URI without a flint
     * ad, then reports the error.
     */
    private class AdErrorListener(
        private val section: Section,
        private val feedItem: FeedItem,
        private val brandSafetyKeys: BrandSafetyTargetingKeys?,
        private val prerollInfo: PrerollInfo,
        private val emitter: ObservableEmitter<PrerollInfo>
    ) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // Try building a fallback pre-roll fetch URL directly from a GAM ad tag
            if (log.isEnabled) {
                Log.d(
                    if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                    "[tryToLoadAd] flint ad query failed, fall back to fetch from GAM",
                    t
                )
            }
            // Passing null for the flint ad makes ImaAdHelper build the tag from the section, the
            // item and the brand safety keys alone.
            val imaAdTagUri =
                ImaAdHelper.buildPrerollUri(section, feedItem, null, brandSafetyKeys)
            imaAdTagUri?.let {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "[tryToLoadAd] fallback IMA ad tag URI created successfully: $imaAdTagUri"
                    )
                }
                prerollInfo.adTagUri = it
                emitter.onNext(prerollInfo)
            } ?: run {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "[tryToLoadAd] failed to create fallback IMA ad tag URI"
                    )
                }
                emitter.onNext(PrerollInfo(PrerollReason.failed_to_create_tag))
            }
            emitter.onComplete()
            // Reported after the emitter completes, so the caller already has its result when the
            // error is reported.
            CrashReporter.reportThrowable(t, "preroll_video_ad_manager: Flint request failed")
        }
    }

    private object AppForegroundListener : Consumer<ForegroundState.Event> {
        override fun accept(message: ForegroundState.Event) {
            if (message is ForegroundState.Event.Foreground) {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "app foregrounded"
                    )
                }
                // Makes the next tryToLoadAd take the first_video branch, which bypasses the
                // frequency cap and the roll.
                adPlayedSinceForeground = false
            }
        }
    }
}
