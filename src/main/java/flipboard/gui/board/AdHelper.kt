/*
 * Gathers the app's ad helper routines in one singleton: reporting a bad ad, building the
 * targeting key-value map sent with ad requests, and firing video-ad tracking for taps, pauses,
 * rewinds and playback quartiles. Reporting runs from showReportDialog through reportAd, which
 * flags the ad with the server; when the reply carries a presigned URL, uploadAdInfo sends a
 * screenshot and JSON bodies there. Tracking entry points hand metric values to AdManager and fire
 * the first matching list of tracking URLs. The quartile walk writes its progress into a
 * BooleanArray that the caller owns and passes in on every call. Insertion-range and prep values
 * are read fresh from preferences or config each time they are accessed.
 */
package flipboard.gui.board

import android.content.Context
import android.util.Log
import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.settings.DebugToaster
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.experiments.ExperimentsManager
import util.RxUtils
import dk.StringUtils
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.Screenshot
import flipboard.app.flipping.ScreenshotHelper
import flipboard.consent.ConsentHelper
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.AdManager
import flipboard.service.AdOverrideSettings
import flipboard.service.ConfigManager
import flipboard.service.ConfigProvider
import flipboard.service.FlipPlayer
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLogger
import json.JsonUtil
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import res.ColorRes
import res.StringIds
import app.messaging.NoOpConsumer
import app.startup.ActionSheet
import utils.AdUnitUtils
import utils.AppState
import app.startup.CrashReporter
import utils.DialogUtils
import app.startup.FlipboardUiUtils
import app.startup.VideoSourceManager
import app.startup.LocationHelper
import video.PlaybackListener
import video.ScreenUtils
import hi.VastParser
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Optional

object AdHelper {

    /**
     * Logs the tap-to-expand metric, tells the listener, then fires only the URL list of the first
     * Tracking entry whose fullscreen list is non-null; a null tracking list fires nothing.
     */
    @Synchronized
    fun onTapToExpand(values: AdMetricValues?, ad: Ad?, listener: PlaybackListener? = null, tracking: List<Tracking>? = null, muted: Boolean) {
        AdManager.updateTrackingFor(values?.tap_to_expand, ad, true, muted)
        listener?.onExpand()
        val fullscreen = tracking?.firstOrNull { it.fullscreen != null }?.fullscreen
        fireUrls(fullscreen)
    }

    /**
     * A null list is ignored, so callers can pass the result of a firstOrNull lookup directly.
     */
    private fun fireUrls(urls: List<String>?) {
        urls?.let { AdManager.trackUrls(it) }
    }

    /**
     * Builds up to three multipart parts: a JPEG screenshot, the feed item as JSON and the report
     * body as JSON. For the irrelevant reason no screenshot is taken. If writing the file throws
     * IOException, the file is dropped and the upload still goes ahead without the image part.
     */
    private fun uploadAdInfo(resultUrl: String, view: View, item: FeedItem, body: AdReportingBody, reason: AdFeedbackReason) {
        val context = view.context

        var file: File? = null
        val screenshot: Screenshot? = if (reason != AdFeedbackReason.irrelevant) {
            ScreenshotHelper.create(context, RxUtils.getStatusBarHeight(context, ColorRes.statusBar)).capture(view)
        } else {
            null
        }
        if (screenshot != null) {
            // The screenshot always goes to one fixed name in the cache directory, so each report
            // replaces the file from the previous one.
            val cache = context.cacheDir
            val builder = StringBuilder(cache.absolutePath)
            if (builder[builder.length - 1] != '/') {
                builder.append("/")
            }
            file = File(builder.append("report_ad_screenshot.jpg").toString())
            // Any earlier report's file is deleted first so that createNewFile starts from an
            // empty file.
            file.delete()
            try {
                file.createNewFile()
                FlipboardUiUtils.saveBitmapAsJpeg(screenshot.bitmap, file)
                // The bitmap is recycled on both the success and the failure path once it has been
                // written or abandoned.
                ScreenshotHelper.recycle(screenshot)
            } catch (e: IOException) {
                CrashReporter.reportThrowable(e, "Failed to upload ad info to S3")
                ScreenshotHelper.recycle(screenshot)
                file = null
            }

        }
        val imageRequestBody = file?.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val jsonItemBody = JsonUtil.toJson(item)?.let { RxUtils.toRequestBodyOrNull(it) }
        val jsonReportBody = JsonUtil.toJson(body)?.let { RxUtils.toRequestBodyOrNull(it) }

        val uploadObservable = FlipboardManager.instance.flapClient.api.uploadAdReport(resultUrl, VideoSourceManager.savedCookies.orEmpty(), imageRequestBody, jsonItemBody, jsonReportBody)
        // Observing on the main thread lets doOnNext and doOnError show toasts; errors are
        // reported and also reach the no-op consumer, so nothing is thrown to the caller.
        RxUtils.subscribeOnIo(RxUtils.observeOnMain(uploadObservable))
                .doOnNext {
                    onReportUploaded(resultUrl)
                }
                .doOnError { throwable ->
                    CrashReporter.reportThrowable(throwable, "Error reporting ad")
                    if (FlipboardManager.instance.isTouchSwiping) {
                        DebugToaster.show(context, "There was an error uploading the ad payload")
                    }
                }
                .subscribe(NoOpConsumer())
    }

    /**
     * Called after a successful upload; the debug toast shows the URL only while isTouchSwiping is
     * true.
     */
    private fun onReportUploaded(responseUrl: String) {
        log.debug("Successfully uploaded ad info")

        if (FlipboardManager.instance.isTouchSwiping) {
            DebugToaster.show(FlipboardManager.instance.appContext, responseUrl)
        }
    }

    /**
     * Collects the ad's text, image, advertiser and mediation fields into an AdReportingBody and
     * flags the ad with the server. When the reply has a presigned URL and attachments are
     * allowed, it continues to uploadAdInfo. The snackbar is shown whatever the outcome, even when
     * nothing was sent.
     */
    private fun reportAd(activity: FlipboardActivity, section: Section?, item: FeedItem, reason: AdFeedbackReason, view: View) {
        // Fields are read from the item the ad refers to when there is one, otherwise from the
        // item itself.
        val refersTo = item.refersTo ?: item
        var unitId: String? = null
        val meta = section?.meta
        val adHints = meta?.adHints
        // unitId stays null unless the section's meta has ad hints that contain a DFP ad unit.
        val dfpAdUnit = if (adHints != null) AdUnitUtils.findDfpAdUnit(adHints) else null
        if (section != null) {
            if (meta != null) {
                if (adHints != null) {
                    if (dfpAdUnit != null) {
                        unitId = dfpAdUnit.unit_id
                    }
                }
            }
        }
        val adTitle = refersTo.strippedTitle
        var adMessage = refersTo.strippedExcerptText
        // Message fallback order: stripped excerpt, then subtitle, then caption; it is null only
        // if all three are null.
        if (adMessage == null) {
            adMessage = refersTo.subtitle
            if (adMessage == null) {
                adMessage = refersTo.caption
            }
        }
        val adTeaserItems = item.dfpUnifiedNativeAd
        val advertiser = adTeaserItems?.advertiser ?: item.advertiserName
        // The ad holder's mediation adapter name takes priority over the one in the DFP native
        // ad's response info.
        val adResponseInfo = item.adHolder?.ad?.mediationAdapterClassName
                ?: item.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName
        val sourceUrl = refersTo.image?.getImage() ?: refersTo.availableImage?.getImage()
        val localImageItemType = item.clickValue
        val remoteImageItemType = item.impressionValue
        val alternateAdId = item.flintAd?.flint_ad_id
        val alternateClickUrl = item.flintAd?.orderId

        val body = AdReportingBody(adTitle, adMessage, advertiser, adResponseInfo, sourceUrl, localImageItemType,
                remoteImageItemType, alternateAdId, alternateClickUrl, unitId)

        val queryId = item.adHolder?.ad?.queryId?.toString()
        val sectionIdentifier = section?.sectionId
        // Attachments are allowed unless config disables them; when isTouchSwiping is true they
        // are allowed even if config disables them. Example: disable=true and isTouchSwiping=false
        // gives false; disable=true and isTouchSwiping=true gives true.
        val attachScreenshot = !(ConfigManager.config.disableAdReportAttachmentUpload && !FlipboardManager.instance.isTouchSwiping)
        // Both the query id and the section id are needed for flagAd; if either is null, a
        // RuntimeException is reported instead of making a request.
        if (queryId != null && sectionIdentifier != null) {
            val reportObservable = FlipboardManager.instance.flapClient.api.flagAd(queryId, sectionIdentifier, reason.name, attachScreenshot, body.getWrapper())
            RxUtils.subscribeOnIo(RxUtils.observeOnMain(reportObservable))
                    .doOnNext {
                        log.debug("Successfully reported ad %s", body.toString())
                        // Only a reply with a non-null presignedUrl leads to the screenshot and
                        // JSON upload.
                        it.presignedUrl?.let { presignedUrl ->
                            if (attachScreenshot) uploadAdInfo(presignedUrl, view, item, body, reason)
                        }
                    }
                    .doOnError { throwable ->
                        CrashReporter.reportThrowable(throwable, "Error reporting ad")
                    }
                    .subscribe(NoOpConsumer())
        } else {
            CrashReporter.reportThrowable(RuntimeException("No queryId To report ad with"))
        }

        FlipboardUiUtils.showSnackbarWithCallback(view, activity, StringIds.ad_reported, null)
    }

    /**
     * Shows an action sheet with the report reasons, and each reason opens a confirmation dialog.
     * The exit usage event is created here and filled in as the user acts. The enter event is
     * submitted right after the sheet is shown.
     */
    fun showReportDialog(activity: FlipboardActivity, section: Section?, ad: FeedItem, contentView: View) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            event.set(UsageEvent.CommonEventData.item_id, it)
        }

        // Captured by both the OK handler and the cancel listener, so the exit event records
        // whether a reason was confirmed before the sheet was cancelled.
        var typeSelected = false
        val actionSheet = ActionSheet.FACTORY.create(activity)
        // Cancel only dismisses the sheet. OK sends the report, records the reason name as the
        // event method, marks the selection and then dismisses.
        fun showTypeDialog(reason: AdFeedbackReason) {
            DialogUtils.setTitleRes(MaterialAlertDialogBuilder(activity), StringIds.report_ad_confirm)
                    .setNegativeButton(StringIds.cancel_button) { _, _ -> actionSheet.dismiss() }
                    .setPositiveButton(StringIds.ok_button) { _, _ ->
                        reportAd(activity, section, ad, reason, contentView)
                        event.set(UsageEvent.CommonEventData.method, reason.name)
                        typeSelected = true
                        actionSheet.dismiss()
                    }
                    .show()
        }

        actionSheet.addHeaderRes(StringIds.report_ad_title)

        actionSheet.addActionRes(StringIds.report_ad_deceptive, onActionClickListener = {
            showTypeDialog(AdFeedbackReason.deceptive)
        })

        actionSheet.addActionRes(StringIds.report_ad_broken, onActionClickListener = {
            showTypeDialog(AdFeedbackReason.broken)
        })

        actionSheet.addActionRes(StringIds.report_ad_irrelevant, onActionClickListener = {
            showTypeDialog(AdFeedbackReason.irrelevant)
        })

        actionSheet.addActionRes(StringIds.report_ad_inappropriate, onActionClickListener = {
            showTypeDialog(AdFeedbackReason.inappropriate)
        })

        actionSheet.addActionRes(StringIds.report_ad_fake, onActionClickListener = {
            showTypeDialog(AdFeedbackReason.fake)
        })

        // The exit event is submitted only from this cancel listener, using the success flag that
        // holds at that moment.
        actionSheet.setOnCancelListener {
            submitExitEvent(event, typeSelected)
        }
        actionSheet.show()

        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            enterEvent.set(UsageEvent.CommonEventData.item_id, it)
        }
        enterEvent.submit()
    }

    /**
     * success is 1 when a reason was confirmed and 0 otherwise.
     */
    private fun submitExitEvent(exitEvent: UsageEvent, typeSelected: Boolean) {
        exitEvent.set(UsageEvent.CommonEventData.success, if (typeSelected) 1 else 0)
        exitEvent.submit()
    }

    /**
     * Counts failed advertising-id lookups; once it reaches 3, getLimitAdTrackingObservable stops
     * trying and reports false.
     */
    private var playServicesFailures = 0

    /**
     * A stored preference of 0 or more wins, so 0 is a valid override. Otherwise the config range
     * is used, raised to at least 1. Example: pref "-1" with config 0 gives 1; pref "5" gives 5.
     */
    private val adInsertionRangeOverrideFlipping: Int
        get() {
            val override = SettingsPrefs.getGlobalSharedPrefs().getString("pref_key_ad_insertion_range_override_flipping", "-1")?.toInt() ?: -1
            return if (override > -1) override else ConfigManager.config.adInsertionRange.coerceAtLeast(1)
        }

    /**
     * Java callers read this through a static getter; the value is recomputed on every access.
     */
    val adInsertionRangeFlipping: Int
        @JvmStatic get() = adInsertionRangeOverrideFlipping

    /**
     * Same rule as the flipping range but reads the NGL preference and config field; the config
     * value is raised to at least 1 and an override of 0 or more is used as is.
     */
    private val adInsertionRangeOverrideNgl: Int
        get() {
            val override = SettingsPrefs.getGlobalSharedPrefs().getString("pref_key_ad_insertion_range_override_ngl", "-1")?.toInt() ?: -1
            return if (override > -1) override else ConfigManager.config.adInsertionRangeNGL.coerceAtLeast(1)
        }

    val adInsertionRangeNgl: Int
        @JvmStatic get() = adInsertionRangeOverrideNgl

    /**
     * Unlike the range getters, the config fallback is not raised to a minimum, so a config value
     * of 0 or below is returned unchanged.
     */
    private val adPrepOverrideFlipping: Int
        get() {
            val override = SettingsPrefs.getGlobalSharedPrefs().getString("pref_key_ad_prep_override_flipping", "-1")?.toInt() ?: -1
            return if (override > -1) override else ConfigManager.config.adPrep
        }

    val adPrepFlipping: Int
        @JvmStatic get() = adPrepOverrideFlipping

    /**
     * Same override rule as adPrepOverrideFlipping, using the NGL preference key and the NGL
     * config field.
     */
    private val adPrepOverrideNgl: Int
        get() {
            val override = SettingsPrefs.getGlobalSharedPrefs().getString("pref_key_ad_prep_override_ngl", "-1")?.toInt() ?: -1
            return if (override > -1) override else ConfigManager.config.adPrepNGL
        }

    val adPrepNgl: Int
        get() = adPrepOverrideNgl

    /**
     * Starts from a copy of the ad unit's kvs, or from an empty insertion-ordered map, and then
     * adds app-side keys. Keys written here replace any kvs entry with the same name. For example,
     * a kvs "ngl" entry is always overwritten.
     */
    @JvmStatic
    fun buildAdParams(inPlay: Boolean, promoHasDfpRatesOn: Boolean, adPosition: Int,
                      videoAutoPlay: Boolean, adUnit: AdUnit?, brandSafetyTargeting: BrandSafetyTargetingKeys?,
                      ad: Ad? = null, limitAdTracking: String? = null): Map<String, Any> {
        val kvs = adUnit?.kvs
        val adUnitParams: MutableMap<String, Any> = if (adUnit != null && kvs != null) kvs.toMutableMap() else LinkedHashMap()
        adUnitParams["ngl"] = if (inPlay) "1" else "0"

        limitAdTracking?.let {
            adUnitParams["limit_ad_tracking"] = it
        }

        adUnitParams["ad_position"] = adPosition

        // Autoplay is reported as allowed only when persistent video is allowed, magazine mode is
        // enabled and the caller asked for autoplay.
        val autoPlayOk = FlipPlayer.isPersistentVideoAllowed && AppState.isMagazineEnabled() && videoAutoPlay
        adUnitParams["autoplay_video_ok"] = if (autoPlayOk) "1" else "0"

        // See if there is a FLCPM bid.
        var bidPrice: String? = null
        if (ad != null) {
            bidPrice = ad.flcpm
            if (bidPrice != null && AdManager.log.isEnabled) {
                val logger = AdManager.log
                // The log tag is the bare FlipLogger tag for the internal logger; other loggers
                // get their name appended after a colon.
                Log.d(if (logger == FlipLogger.internal) FlipLogger.getTag() else FlipLogger.getTag() + ": " + logger.name, "flint header bidding: flcpm $bidPrice ad_type ${ad.ad_type} sub_type ${ad.sub_type} ")
            }

            // A VAST ad sends its FLCPM bid only when autoplay is allowed; other ads send it
            // whenever a bid exists. An override price from AdOverrideSettings replaces the bid
            // value.
            if (!ad.isVast || autoPlayOk) {
                if (bidPrice != null) {
                    val overridePrice = AdOverrideSettings.getFlcpmOverride()
                    adUnitParams["FLCPM"] = (overridePrice ?: bidPrice)
                }
            }
            if (ad.flint_bidder != null) {
                adUnitParams["flint_bidder"] = ad.flint_bidder
            }
            if (ad.flint_ad_id != null) {
                adUnitParams["flint_ad_id"] = ad.flint_ad_id
            }
        }

        if (isBrandSafetyEnabled(promoHasDfpRatesOn)) {
            adUnitParams["brand_safety"] = "1"
        }
        // Each brand-safety collection is added only when non-empty; the first URL and its clean
        // flag are added only when non-null.
        brandSafetyTargeting?.apply {
            if (tags.isNotEmpty()) {
                adUnitParams["brand_safety_tags"] = tags
            }
            if (keywords.isNotEmpty()) {
                adUnitParams["keywords"] = keywords
            }
            if (adjacentTopics.isNotEmpty()) {
                adUnitParams["adjacent_topics"] = adjacentTopics
            }
            if (contentUrls.isNotEmpty()) {
                adUnitParams["content_urls"] = contentUrls
            }
            firstContentUrl?.apply {
                adUnitParams["turl"] = this
            }
            isFirstUrlClean?.apply {
                adUnitParams["isFirstAdjacentItemClean"] = if (this) "1" else "0"
            }
        }

        adUnitParams["connection"] = FlipboardManager.instance.networkManager.connectionType
        adUnitParams["experiments"] = ExperimentsManager.getExperimentList()

        // bundle_status is sent only when the bundle id is blank.
        if (StringUtils.isBlank(FlipboardManager.instance.bundleId)) {
            adUnitParams["bundle_status"] = "1"
        }

        val promotionId = SettingsPrefs.getGlobalNoBackupSharedPrefs().getString("install_promotion_id", null)
        if (promotionId != null) {
            adUnitParams["promotion"] = promotionId
        }

        ConsentHelper.ccpaConsent?.apply {
            adUnitParams["us_privacy"] = this
        }

        // Location and email flags are always sent as "1" or "0" strings.
        adUnitParams["has_location"] = if (LocationHelper.lastLocation == null) "0" else "1"

        // Whether user has email and is verified
        adUnitParams["has_email"] = if (FlipboardManager.instance.currentUser.hasFlipboardEmail()) "1" else "0"
        adUnitParams["has_verified_email"] = if (FlipboardManager.instance.currentUser.hasConfirmedEmail()) "1" else "0"

        return adUnitParams
    }

    /**
     * True only on a non-TV device, with promoHasDfpRatesOn false, a default locale whose language
     * and country both match Locale.US, and a config minimum version that passes
     * isVersionSupported. Because the flag must be false, the version check always uses the false
     * reference.
     */
    @JvmStatic
    fun isBrandSafetyEnabled(promoHasDfpRatesOn: Boolean = false): Boolean {
        val isUSLocale = Locale.getDefault().language == Locale.US.language && Locale.getDefault().country == Locale.US.country
        return (!FlipboardManager.instance.isTvDevice
                && !promoHasDfpRatesOn && isUSLocale
                && isVersionSupported(ConfigProvider.getConfig().adBrandSafetyMinAppVersion, promoHasDfpRatesOn))
    }

    /**
     * Logs the pause metric and fires the URL list of the first Tracking entry that has a non-null
     * pause list.
     */
    @JvmStatic
    @Synchronized
    fun onPause(values: AdMetricValues?, ad: Ad?, tracking: List<Tracking>?, muted: Boolean) {
        AdManager.updateTrackingFor(values?.pause, ad, true, muted)
        val pause = tracking?.firstOrNull { it.pause != null }?.pause
        fireUrls(pause)
    }

    /**
     * Thin entry point that forwards to trackQuartileProgress with isPersistentVideoAd left false.
     */
    @JvmStatic
    fun trackPlaybackProgress(item: FeedItem?, percent: Int, values: AdMetricValues?, listener: PlaybackListener?,
                              ratio: Float, context: Context?, tracking: List<Tracking>?,
                              firedQuartileMetrics: BooleanArray, advertisingTracking: Boolean,
                              autoplayed: Boolean) {
        trackQuartileProgress(item, percent, values, listener, ratio, context, tracking,
                firedQuartileMetrics, advertisingTracking, autoplayed)
    }

    /**
     * Maps percent to a quartile index as percent / 25 and walks down to 0, firing each index not
     * yet marked. Example: the first call at 60% gives index 2 and fires 2, 1, 0 in that order, so
     * onMidpoint is posted before onStart; a later call at 80% fires only 3. firedQuartileMetrics
     * needs at least five slots, since 100% gives index 4.
     */
    @JvmStatic
    @Synchronized
    fun trackQuartileProgress(item: FeedItem? = null, percent: Int, values: AdMetricValues?, listener: PlaybackListener? = null,
                              ratio: Float = 0f, context: Context? = null, tracking: List<Tracking>?,
                              firedQuartileMetrics: BooleanArray, advertisingTracking: Boolean,
                              autoplayed: Boolean, isPersistentVideoAd: Boolean = false) {

        // Values outside 0..100 fire nothing and are reported as an IllegalStateException.
        if (percent in 0..100) {

            // Walk from the current quartile down to the first one.
            val quartileIndexRange = (percent / 25) downTo 0
            for (quartileIndex in quartileIndexRange) {

                // Once we hit a quartile we've already fired, stop firing the rest since we've
                // already fired those, too.
                if (firedQuartileMetrics[quartileIndex]) {
                    break
                }

                // With null values nothing is marked or logged, so the same quartiles fire again
                // on a later call that has values.
                if (values != null) {
                    firedQuartileMetrics[quartileIndex] = true
                    AdManager.logAdMetricNow(values.getImpressionForPosition(quartileIndex), null, false, advertisingTracking, autoplayed)

                    // With null tracking the impression metric is still logged and the slot
                    // marked, but no URLs, listener callbacks or analytics events fire.
                    if (tracking != null) {
                        when (quartileIndex) {
                            0 -> {
                                fireUrls(tracking.firstOrNull { it.start != null }?.start)

                                // Tell ad listeners about this on the main thread.
                                val density = context?.let { ScreenUtils.density(context) } ?: 0f
                                FlipboardManager.instance.runOnMainThread { listener?.onStart(ratio, density) }

                                // Report flint
                                if (item != null) {
                                    val flintAd = item.flintAd
                                    if (flintAd != null) {
                                        // Impression URLs combine the flint ad's own list with any
                                        // impression URLs parsed from the item's VAST document, in
                                        // that order.
                                        val impressionUrls = ArrayList<String>()
                                        flintAd.impression_tracking_urls?.apply {
                                            impressionUrls.addAll(this)
                                        }
                                        // VAST ad impressions
                                        VastParser.parse(item.vast)?.ad?.impression?.apply {
                                            impressionUrls.addAll(this)
                                        }
                                        AdManager.trackImpression(flintAd.impressionValue, AdManager.AdEvent2.IMPRESSION, impressionUrls, autoplayed, flintAd, null)

                                        // inform the video ad listener, if any, about the impression.
                                        FlipboardManager.instance.runOnMainThread { listener?.onImpression() }
                                    }
                                }

                                if (isPersistentVideoAd) {
                                    FlipboardManager.instance.firebaseAnalytics.logEvent("see_persistent_video_ad", null)
                                }
                                FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_0", null)
                            }
                            1 -> {
                                fireUrls(tracking.firstOrNull { it.firstQuartile != null }?.firstQuartile)

                                // Tell ad listeners about this on the main thread.
                                FlipboardManager.instance.runOnMainThread { listener?.onFirstQuartile() }

                                FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_25", null)
                            }
                            2 -> {
                                fireUrls(tracking.firstOrNull { it.midpoint != null }?.midpoint)

                                // Tell ad listeners about this on the main thread.
                                FlipboardManager.instance.runOnMainThread { listener?.onMidpoint() }

                                FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_50", null)
                            }
                            3 -> {
                                fireUrls(tracking.firstOrNull { it.thirdQuartile != null }?.thirdQuartile)

                                // Tell ad listeners about this on the main thread.
                                FlipboardManager.instance.runOnMainThread { listener?.onThirdQuartile() }

                                FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_75", null)
                            }
                            4 -> {
                                fireUrls(tracking.firstOrNull { it.complete != null }?.complete)

                                // Tell ad listeners about this on the main thread.
                                FlipboardManager.instance.runOnMainThread { listener?.onComplete() }

                                FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_100", null)

                                if (isPersistentVideoAd) {
                                    FlipboardManager.instance.firebaseAnalytics.logEvent("persistent_video_ad_completed", null)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            CrashReporter.reportThrowable(IllegalStateException("Position percentage is wrong $percent"))
        }
    }

    /**
     * Logs only the rewind metric; no tracking URLs are fired for rewinds.
     */
    @JvmStatic
    @Synchronized
    fun onRewind(values: AdMetricValues?, ad: Ad?, muted: Boolean) {
        AdManager.updateTrackingFor(values?.rewind, ad, true, muted)
    }

    /**
     * Caches the limit-ad-tracking answer; empty means it has not yet been fetched or the last
     * fetch failed.
     */
    private var limitAdTracking: Optional<Boolean> = Optional.empty()

    /**
     * The cached value is captured when this method is called, but the lookup itself runs when the
     * observable is subscribed. A cached value is returned as is. Otherwise the advertising id
     * info is fetched, up to three failed attempts in total, and each failure yields false.
     */
    fun getLimitAdTrackingObservable(context: Context): Observable<Boolean> {
        return Observable.just(limitAdTracking).map { opt: Optional<Boolean> ->
            if (!opt.isPresent && playServicesFailures < 3) {
                try {
                    // AdvertisingIdClient.getAdvertisingIdInfo blocks, so the subscriber's thread
                    // should not be the main thread.
                    limitAdTracking = Optional.of(AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled)
                } catch (e: Exception) {
                    playServicesFailures = playServicesFailures + 1
                    val logger = FlipLogger.getMainLogger()
                    if (logger.isEnabled) {
                        var tag: String = FlipLogger.getTag()
                        if (logger !== FlipLogger.internal) {
                            tag += ": " + logger.name
                        }
                        Log.d(tag, "Play Services not available")
                    }
                    // Left empty so a later call retries, until playServicesFailures reaches 3.
                    limitAdTracking = Optional.empty()
                    return@map false
                }
                return@map limitAdTracking.get()
            }
            opt.orElse(false)
        }
    }


    /**
     * Check whether it is not disableAdReportButton from config
     *
     * @return [Boolean]
     */
    fun isAdReportButtonEnabled(): Boolean {
        return !ConfigManager.config.disableAdReportButton
    }

    /**
     * Logger used for the report success messages in reportAd and onReportUploaded.
     */
    private val log = FlipLogger.getLogger(javaClass.simpleName)

    /**
     * Joins entries as key=value with "&", and collection values are joined with commas. Example:
     * a=1, b=[x, y] gives "a=1&b=x,y"; a null value becomes the text "null".
     */
    fun Map<String, *>.toQueryString(): String = entries.joinToString("&") {
        if (it.value is Collection<*>) {
            it.key + "=" + (it.value as Collection<*>).joinToString(",")
        } else {
            it.key + "=" + it.value.toString()
        }
    }

    /**
     * Returns true when [v] is not newer than the reference version.
     */
    fun isVersionSupported(v: String?, promoHasDfpRatesOn: Boolean): Boolean {
        // A null version is never supported. Otherwise the parsed codes are compared, and the
        // reference is one fixed version when promoHasDfpRatesOn is true and another when it is
        // false.
        if (v == null) return false
        val instance = FlipboardManager.instance
        return instance.parseVersionCode(v) <= instance.parseVersionCode(if (promoHasDfpRatesOn) "3.4.3" else "4.3.18")
    }
}
