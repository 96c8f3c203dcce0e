/*
 * Loads ads through the Google Mobile Ads SDK and turns each result into an AdHolder whose feed
 * item the app can render. loadAdsChained and loadAdsWithFallback call getSingleAd, which reads
 * the limit-ad-tracking flag on a worker thread and passes it to AdLoadingPipeline. The pipeline
 * picks a banner-only request (handleDfpMraidAd), a unified native and banner request
 * (loadUnifiedAd), or returns the ad unchanged, then may attach brand safety keys. The SDK
 * callbacks deliver their result through a serialized PublishSubject, which is returned with a
 * timeout taken from config. Several callbacks call attachAdHolder before emitting, which links
 * the holder to its item and may wrap that item.
 */
package app.startup

import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import hi.AdQueryConfig
import app.messaging.NoOpConsumer
import app.messaging.ValueHolder
import io.reactivex.rxjava3.core.ObservableEmitter
import util.RxUtils
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.service.AdManager
import flipboard.service.AdManager.AdHolder
import flipboard.service.AdManager2
import flipboard.service.AdRequests
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLogger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import extensions.hasItems
import util.observeOnMain
import extensions.observeOnWorker
import util.subscribeOnIo
import extensions.subscribeOnWorker
import flipboard.consent.ConsentHelper
import flipboard.gui.section.item.AdItemView2
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.FeedItemRenderHints
import flipboard.model.Image
import flipboard.service.AdOverrideSettings
import flipboard.service.ConfigManager
import flipboard.service.ConfigProvider
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Holds no request state of its own beyond the shared logger. Each request builds its own subject,
 * AdLoader and listeners. The Ad and FeedItem objects passed in are changed in place, so callers
 * see those changes on their own instances.
 */
object NativeAdHelper {

    /**
     * RxJava map step that ignores its integer input and asks the platform advertising-id client
     * for the current settings. That client blocks and must not run on the main thread, so
     * getSingleAd applies this step on a worker scheduler. The private constructor means all
     * callers share INSTANCE.
     */
    class AdvertisingIdFetcher private constructor() : Function<Int, ValueHolder<String?>> {
        /**
         * Returns a holder carrying "1" when limit-ad-tracking is on and "0" when it is off. It
         * carries null when the id is null or the client throws. For example, a device with an id
         * and tracking limited yields ValueHolder("1").
         */
        override fun apply(integer: Int): ValueHolder<String?> {
            return try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.applicationContext)
                val id = adInfo.id
                if (id != null) {
                    // The holder carries only the tracking flag. The id itself is read just to
                    // decide whether any flag is sent.
                    val limit = if (adInfo.isLimitAdTrackingEnabled) "1" else "0"
                    ValueHolder<String?>(limit)
                } else {
                    ValueHolder<String?>(null)
                }
            } catch (ignored: Exception) {
                // can't get this - never mind
                ValueHolder<String?>(null)
            }
        }
        
        companion object {
            /**
             * apply keeps no fields, so one shared instance can serve concurrent requests.
             */
            val INSTANCE: AdvertisingIdFetcher = AdvertisingIdFetcher()
        }
    }
    
    /**
     * flatMap step that receives the tracking flag and turns one Ad into an observable of
     * AdHolder. All request parameters are fixed at construction. getSingleAd passes them
     * positionally in this constructor's order, so the order of the arguments there decides what
     * each field holds.
     */
    class AdLoadingPipeline constructor(private val ad: Ad, private val position: Int, private val secondaryAd: Ad?, private val section: Section?, private val adRangeStart: Int, private val adRangeEnd: Int, private val adQueryConfig: AdQueryConfig, private val videoAllowed: Boolean, private val briefingMode: Boolean, private val vastAllowed: Boolean, private val brandSafetyKeys: BrandSafetyTargetingKeys?, private val keywords: List<String>, private val applyUnitId: Boolean, private val preferMediumRect: Boolean) : Function<ValueHolder<String?>, ObservableSource<out AdHolder>> {
        /**
         * The route is chosen from ad_type and item flags. Every route then goes through the
         * brand-safety step at the end.
         */
        override fun apply(isLimitAdTrackingEnabled: ValueHolder<String?>): ObservableSource<out AdHolder> {
            val log = AdManager.log
            if (log.isEnabled) {
                Log.d(if (log == FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + log.name, "Ad position: " + position + ", ad type: " + ad.ad_type + ", ad item type: " + ad.item?.type + " ")
            }
            
            // The position is stamped on both the primary and the secondary ad before any request
            // starts. loadUnifiedAd later reads ad.position to pick among several override unit
            // ids.
            ad.position = position
            if (secondaryAd != null) {
                secondaryAd!!.position = position
            }
            val adHolder = AdHolder(ad)
            // A null section or missing ad hints leaves adUnit null. The redirect branch below
            // then relies on the item's own dfp_unit_id.
            val adHints = if (section != null) section.meta?.adHints else null
            val adUnit = if (adHints != null) findDfpAdUnit(adHints) else null
            // The range start and end are used as view width and height. For example, 320 by 480
            // with only request300x250 set yields [300x250], provided the app version check
            // passes.
            val adSizes = getBannerAdSizes(adRangeStart, adRangeEnd, adQueryConfig, videoAllowed)
            // The targeting map includes the tracking flag value fetched in the previous step. It
            // is reused unchanged by every route that sends a request.
            val customTargetingKeys = AdHelper.buildAdParams(briefingMode, videoAllowed, position, vastAllowed, adUnit, brandSafetyKeys, secondaryAd, isLimitAdTrackingEnabled.value)
            val dfpAppIsEligibleForVast = AdManager2.isDfpPersistentVideoEnabled && VideoSourceManager.isSignedOut && vastAllowed
            // The secondary ad becomes a fallback only when it has an flcpm value. A VAST
            // secondary also needs the persistent-video, signed-out and vastAllowed conditions.
            // Otherwise null is passed, and a failed request turns into an error instead of a
            // fallback.
            val isWaterfall = secondaryAd != null && secondaryAd!!.flcpm != null && (!secondaryAd!!.isVast || dfpAppIsEligibleForVast)
            // The branches are tried in order: a standard mraid-adx item goes to a banner-only
            // request, a native-adx item to a unified request without banner sizes, and a native
            // dfp-redirect item with a unit id to a unified request with banner sizes. A valid
            // first-party ad is returned directly, and anything else becomes an error.
            val adObservable = if ((ad.ad_type == "standard" && ad.item.isMraidAdx)) {
                handleDfpMraidAd(adHolder, section, videoAllowed, keywords, adSizes, customTargetingKeys)
            } else if ((ad.ad_type == "native" && ad.item.isNativeAdx)) {
                // Passing null banner sizes means no banner format and no 1x1-gated template are
                // registered. It also disables promoted collections and any fallback ad.
                loadUnifiedAd(adHolder, section, videoAllowed, adRangeStart, adRangeEnd, keywords, null, customTargetingKeys, false, null)
            } else if (ad.ad_type == "native" && ad.item?.isDfpRedirect == true && (adUnit != null || ad.item?.dfp_unit_id != null)) {
                // When applyUnitId is set, the section's unit id replaces whatever unit id the
                // item carried.
                if (applyUnitId && adUnit != null) {
                    adHolder.ad.item.dfp_unit_id = adUnit.unit_id
                }
                // A 300x250 slot waits for the TAM targeting keys before the ad request
                if (preferMediumRect && adSizes.firstOrNull { it.width == 300 && it.height == 250 } != null) {
                    // The time spent waiting for the bid is added to loadingTime before the ad
                    // request starts, so loadingTime covers both steps.
                    val bidRequestStart = System.currentTimeMillis()
                    RxUtils.applyBackgroundSchedulers(requestAmazonBids()).flatMap(Function { tamCustomTargetingKeyValues ->
                        val length = System.currentTimeMillis() - bidRequestStart
                        ad.loadingTime = ad.loadingTime + length
                        // In Map.plus the right-hand map wins, so a key present in both maps keeps
                        // the value from customTargetingKeys rather than the bid value.
                        loadUnifiedAd(adHolder, section, videoAllowed, adRangeStart, adRangeEnd, keywords, adSizes, tamCustomTargetingKeyValues + customTargetingKeys, adQueryConfig.isEnabled(), if (isWaterfall) secondaryAd else null, applyUnitId)
                    })
                } else {
                    // This path skips the bid wait and sends the same request with only the app's
                    // own targeting keys.
                    loadUnifiedAd(adHolder, section, videoAllowed, adRangeStart, adRangeEnd, keywords, adSizes, customTargetingKeys, adQueryConfig.isEnabled(), if (isWaterfall) secondaryAd else null, applyUnitId)
                }
            } else if (ad.isValid && !ad.isThirdPartyNetworkAd) {
                // A VAST ad is refused with an error when vastAllowed is false. The caller's error
                // handling then decides what replaces it.
                if (ad.isVast && !vastAllowed) {
                    Observable.error(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                } else {
                    // A first-party ad needs no network request. It is linked to its holder and
                    // emitted at once.
                    attachAdHolder(adHolder)
                    Observable.just(adHolder)
                }
            } else {
                Observable.error(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
            }
            // When the ad has a non-blank brandsafety value, the keys are fetched and stored on
            // adHolder. Each result is then mapped back to this pipeline's own adHolder. Otherwise
            // the loaded holder passes through unchanged.
            return adObservable.flatMap(Function {
                val brandsafety = ad.brandsafety
                if (!brandsafety.isNullOrBlank()) {
                    return@Function AdRequests.brandSafetyKeysForAd(brandsafety).doOnNext(BrandSafetyKeysSetter(adHolder)).map(BrandSafetyLoader(adHolder))
                } else {
                    return@Function Observable.just(it)
                }
            })
        }
    
        /**
         * Ignores the keys it receives and returns the captured holder. It runs after
         * BrandSafetyKeysSetter, so the stream type goes back to AdHolder with the keys already
         * stored.
         */
        class BrandSafetyLoader constructor(private val adHolder: AdHolder) : Function<BrandSafetyKeys, AdHolder> {
            override fun apply(brandSafetyKeys: BrandSafetyKeys): AdHolder {
                return adHolder
            }
        }
        
        /**
         * Runs in doOnNext, so each emitted key set overwrites the holder's brandSafetyKeys before
         * the mapping step.
         */
        class BrandSafetyKeysSetter constructor(private val adHolder: AdHolder) : Consumer<BrandSafetyKeys> {
            override fun accept(brandSafetyKeys: BrandSafetyKeys) {
                // Update brand safety keys, if we have a new one.
                adHolder.brandSafetyKeys = brandSafetyKeys
            }
        }
    }
    
    /**
     * Consumer that finishes an ObservableEmitter from a fetched FeedItemStream. It promotes the
     * stream's first section item as the ad. When a companion unit id is given, it waits for that
     * unit before emitting.
     */
    class StoryboardAdLoader(private val adHolder: AdHolder, private val dfpAd: NativeCustomFormatAd, private val lineItemId: String, private val dfpGalleryId: String?, private val adEmitter: ObservableEmitter<AdHolder>, private val adRangeStart: Int, private val adRangeEnd: Int) : Consumer<FeedItemStream> {

        /**
         * A null stream, or one with no section item, ends in an IllegalStateException on the
         * emitter. Only the first matching item is used.
         */
        override fun accept(feedItemStream: FeedItemStream) {
            var galleryItem: FeedItem? = null
            val items = feedItemStream.stream
            if (items != null) {
                for (item in items) {
                    if (item.isSection()) {
                        galleryItem = item
                        break
                    }
                }
            }
            if (galleryItem != null) {
                // Sponsor fields are copied from the template onto the found item, which then
                // replaces the ad's item. attachAdHolder may wrap it in turn.
                adHolder.ad.item = setSponsorFields(galleryItem, dfpAd)
                adHolder.ad.lineItemId = lineItemId
                attachAdHolder(adHolder)
                // Without a companion id, the holder is emitted and completed at once. With one,
                // the emission waits until loadDfpUnit returns.
                if (dfpGalleryId == null) {
                    adEmitter.onNext(adHolder)
                    adEmitter.onComplete()
                } else {
                    // The companion unit is requested with the range start and end as view size.
                    // The returned holder is stored as dfp_companion_ad before emitting. A
                    // companion failure errors the emitter, so the storyboard is dropped together
                    // with it.
                    RxUtils.applySchedulers(loadDfpUnit(null, dfpGalleryId.toString(), adRangeStart, adRangeEnd)).doOnNext {
                        adHolder.ad.dfp_companion_ad = it
                        adEmitter.onNext(adHolder)
                        adEmitter.onComplete()
                    }.doOnError {
                        val log = AdManager.log
                        if (log.isEnabled) {
                            Log.d(if (log == FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + log.name, "promoted storyboard FSA failed to load, dropping promoted storyboard")
                        }
                        adEmitter.onError(it)
                    }.subscribe(NoOpConsumer())
                }
            } else {
                adEmitter.onError(IllegalStateException("no storyboard is returned"))
            }
        }
    }

    /**
     * Passes an upstream failure straight to the emitter so the waiting subscriber gets the error.
     */
    class StoryboardErrorForwarder(private val adEmitter: ObservableEmitter<AdHolder>) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            adEmitter.onError(throwable)
        }
    }

    /**
     * Same flow as StoryboardAdLoader, but it promotes the first group item that has children. It
     * also records that item's remoteid and type as the franchise id and type.
     */
    class CollectionAdLoader(private val adHolder: AdHolder, private val dfpAd: NativeCustomFormatAd, private val lineItemId: String, private val dfpCollectionId: String?, private val adEmitter: ObservableEmitter<AdHolder>, private val adRangeStart: Int, private val adRangeEnd: Int) : Consumer<FeedItemStream> {

        override fun accept(feedItemStream: FeedItemStream) {
            var collectionItem: FeedItem? = null
            val items = feedItemStream.stream
            if (items != null) {
                for (item in items) {
                    // A group whose items list is null or empty is skipped, so an empty collection
                    // is never promoted.
                    if (item.isGroup() && RxUtils.isNotNullOrEmpty(item.items)) {
                        collectionItem = item
                        break
                    }
                }
            }
            if (collectionItem != null) {
                adHolder.ad.item = setPromotedCollectionFields(collectionItem, dfpAd)
                adHolder.ad.lineItemId = lineItemId
                // The franchise fields come from the found collection item, not from the template.
                adHolder.ad.franchiseId = collectionItem.remoteid
                adHolder.ad.franchiseType = collectionItem.type
                attachAdHolder(adHolder)
                if (dfpCollectionId == null) {
                    adEmitter.onNext(adHolder)
                    adEmitter.onComplete()
                } else {
                    // When a companion id is set, emission waits for that unit, and a companion
                    // failure drops the collection with an error.
                    RxUtils.applySchedulers(loadDfpUnit(null, dfpCollectionId.toString(), adRangeStart, adRangeEnd)).doOnNext {
                        adHolder.ad.dfp_companion_ad = it
                        adEmitter.onNext(adHolder)
                        adEmitter.onComplete()
                    }.doOnError {
                        val log = AdManager.log
                        if (log.isEnabled) {
                            Log.d(if (log == FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + log.name, "promoted collection FSA failed to load, dropping promoted collection")
                        }
                        adEmitter.onError(it)
                    }.subscribe(NoOpConsumer())
                }
            } else {
                adEmitter.onError(IllegalStateException("no collection is returned"))
            }
        }
    }

    /**
     * Forwards any upstream Throwable to the emitter unchanged.
     */
    class ErrorForwarder(private val adEmitter: ObservableEmitter<AdHolder>) : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            adEmitter.onError(throwable)
        }
    }

    /**
     * Joins a key with its list's string form. For example, key "a" with values [x, y] gives
     * "a=[x, y]".
     */
    object HeaderEntryFormatter : (Map.Entry<String, MutableList<String>>) -> CharSequence {
        override fun invoke(entry: Map.Entry<String, MutableList<String>>): CharSequence {
            return entry.key + "=" + entry.value
        }
    }

    /**
     * Renders one map entry as "key=value", using the value's toString.
     */
    object QueryParamFormatter : (Map.Entry<String, Any>) -> CharSequence {
        override fun invoke(entry: Map.Entry<String, Any>): CharSequence {
            return entry.key + "=" + entry.value
        }
    }

    /**
     * Formats a size as "widthxheight", for example DfpAdSize(300, 250) gives "300x250".
     */
    object DfpSizeFormatter : (DfpAdSize) -> CharSequence {
        override fun invoke(it: DfpAdSize): CharSequence {
            return "${it.width}x${it.height}"
        }
    }

    /**
     * Gives the same "widthxheight" text as DfpSizeFormatter, for example "360x470".
     */
    object DfpSizeLabeler : (DfpAdSize) -> CharSequence {
        override fun invoke(it: DfpAdSize): CharSequence {
            return "${it.width}x${it.height}"
        }
    }

    /**
     * The same logger instance AdManager uses, so turning that logger on or off also controls
     * these messages.
     */
    private val log = AdManager.log
    /**
     * The tag is the app tag alone for the main logger, and "appTag: name" for any other logger.
     * Messages are dropped when the logger is disabled.
     */
    private fun logDebug(message: String) {
        if (log.isEnabled) {
            val prefix = if (log === FlipLogger.main) {
                FlipLogger.appTag
            } else {
                "${FlipLogger.appTag}: ${log.name}"
            }
            Log.d(prefix, message)
        }
    }
    /**
     * Requests an ad for the given DFP unit through a "dfp_redirect" placeholder ad.
     */
    fun loadDfpUnit(
        section: Section?,
        dfpUnitId: String,
        viewWidth: Int,
        viewHeight: Int
    ): Observable<AdHolder> {
        // The placeholder sets the fields the pipeline's redirect branch tests: native type,
        // dfp_redirect subtype and a unit id.
        val dfpAd = Ad()
        dfpAd.ad_type = "native"
        dfpAd.sub_type = "dfp_redirect"
        dfpAd.item = FeedItem("dfp-redirect")
        dfpAd.item.dfp_unit_id = dfpUnitId
        // The arguments reach AdLoadingPipeline positionally. With these values the pipeline sees
        // position -1, does not apply the section unit id and does not wait for a bid.
        return getSingleAd(
            ad = dfpAd,
            pageWidth = viewWidth,
            pageHeight = viewHeight,
            briefingRedesign = false,
            fixedSize = true,
            isTile = false,
            neighboringUrls = emptyList(),
            section = section,
            isPreCacheRequest = false,
            useTamSdk = false,
            numberOfAdRequests = -1,
            flintAd = null,
            brandSafetyTargetingKeys = null
        )
    }

    /**
     * Copies sponsor text and logo assets from the template onto the item and returns that same
     * item. Text equal to "_" or blank becomes null.
     */
    private fun setSponsorFields(item: FeedItem, nativeCustomTemplateAd: NativeCustomFormatAd): FeedItem {
        val presentedBy = nativeCustomTemplateAd.getText("Presentedby")?.toString()?.let { filterText(it) }
        val sponsorUrl = nativeCustomTemplateAd.getText("SponsorURL")?.toString()?.let { filterText(it) }
        val sponsoredBy = nativeCustomTemplateAd.getText("SponsorName")?.toString()?.let { filterText(it) }
        val sponsorLogoDarkModeUrl = nativeCustomTemplateAd.getImage("Logo")?.uri
        val sponsorLogoLightModeUrl = nativeCustomTemplateAd.getImage("logolightmode")?.uri
        // The flags are true only for the exact text "1". A missing asset, "0" or "_" all give
        // false.
        val sponsored = "1" == nativeCustomTemplateAd.getText("Sponsored")?.toString()?.let { filterText(it) }
        val sponsorClickout = "1" == nativeCustomTemplateAd.getText("Sponsorurlclickout")?.toString()?.let { filterText(it) }
        item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        item.sponsoredBy = sponsoredBy
        item.presentedBy = presentedBy
        item.sponsorUrl = sponsorUrl
        item.sponsoredItemLogoImageUrlDarkMode = sponsorLogoDarkModeUrl
        item.sponsoredItemLogoImageUrlLightMode = sponsorLogoLightModeUrl
        item.isSponsoredByBrand = sponsored
        item.sponsoredUrlClickout = sponsorClickout
        return item
    }

    /**
     * Fills advertiser, presenter, profile and brand-safety fields from the template. When a logo
     * exists, it becomes the group header image. Existing render hints are kept and only their
     * headerImage is replaced.
     */
    private fun setPromotedCollectionFields(item: FeedItem, nativeCustomTemplateAd: NativeCustomFormatAd): FeedItem {
        val presentedBy = nativeCustomTemplateAd.getText("PresentedBy")?.toString()?.let { filterText(it) }
        val logo = nativeCustomTemplateAd.getImage("logo")
        val advertisername = nativeCustomTemplateAd.getText("advertisername")?.toString()?.let { filterText(it) }
        val profileID = nativeCustomTemplateAd.getText("ProfileID")?.toString()?.let { filterText(it) }
        // brand_safety is compared to "1" without filterText, so only the exact text "1" sets the
        // flag.
        val brandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"

        item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        item.advertiserName = advertisername
        item.presentedBy = presentedBy
        item.authorUsername = profileID
        item.isBrandSafetyAd = brandSafetyAd

        logo?.let {
            val groupRenderHints = item.groupRenderHints ?: FeedItemRenderHints()
            // A logo without a uri still produces an Image, whose url is the literal text "null".
            groupRenderHints.headerImage = Image(null, null, it.uri?.toString() ?: "null")
            item.groupRenderHints = groupRenderHints
        }

        return item
    }
    /**
     * Registers the FSA custom format on the builder. The load callback converts the request's own
     * holder, and the click callback only logs.
     */
    private fun addFsaCustomTemplate(
        builder: AdLoader.Builder,
        adHolder: AdHolder,
        adObservable: Subject<AdHolder>
    ): AdLoader.Builder {
        builder.forCustomFormatAd(
            "11865507",
            { nativeCustomTemplateAd -> onFsaTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd) },
            { ad, clickLabel -> logFsaTemplateClick(ad, clickLabel) }
        )
        return builder
    }

    /**
     * Turns the placeholder ad into a 1x1 standard mraid ad. The script is taken from the
     * template, then the holder is attached, emitted and completed.
     */
    private fun onFsaTemplateLoaded(
        adHolder: AdHolder,
        adObservable: Subject<AdHolder>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        logDebug("DFP unified request FSA custom template ad loaded")
        val line_item_id = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.let { filterText(it) }
        val ad = adHolder.ad
        ad.ad_type = "standard"
        ad.lineItemId = line_item_id
        val item = ad.item
        item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        // A missing tag asset leaves the literal text "null" as the script rather than null.
        item.script = nativeCustomTemplateAd.getText("CeltraTag")?.toString() ?: "null"
        item.isBrandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"
        item.type = "mraid"
        // The item size is fixed to 1x1, the same size whose presence in bannerSizes enabled this
        // template.
        item.size = DfpAdSize(1, 1)
        attachAdHolder(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun logFsaTemplateClick(ad: NativeCustomFormatAd, clickLabel: String) {
        logDebug("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Registers the header-bidding format. Unlike the other templates, its result wraps the
     * winning fallback ad, not the request's holder.
     */
    private fun addHeaderBiddingTemplate(
        builder: AdLoader.Builder,
        adObservable: Subject<AdHolder>,
        flintWinAd: Ad
    ): AdLoader.Builder {
        return builder.forCustomFormatAd(
            "11863818",
            { nativeCustomTemplateAd -> onHeaderBiddingAdLoaded(flintWinAd, adObservable, nativeCustomTemplateAd) },
            { ad, clickLabel -> logHeaderBiddingClick(ad, clickLabel) }
        )
    }

    /**
     * Attaches the template to the fallback ad's item and emits a new AdHolder around that ad. The
     * "Hide" asset is only written to the log.
     */
    private fun onHeaderBiddingAdLoaded(
        flintWinAd: Ad,
        adObservable: Subject<AdHolder>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        logDebug("DFP unified request header bidding ad loaded ${nativeCustomTemplateAd.getText("Hide")}")
        val item = flintWinAd.item
        item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        val h = AdHolder(flintWinAd)
        attachAdHolder(h)
        adObservable.onNext(h)
        adObservable.onComplete()
    }

    private fun logHeaderBiddingClick(ad: NativeCustomFormatAd, clickLabel: String) {
        logDebug("DFP tap on custom template, label: $clickLabel")
    }


    /**
     * Registers the generic custom template format, whose item is built by
     * createCustomTemplateItem.
     */
    private fun addCustomTemplate(
        builder: AdLoader.Builder,
        adHolder: AdHolder,
        adObservable: Subject<AdHolder>
    ): AdLoader.Builder {
        builder.forCustomFormatAd(
            "11778778",
            { nativeCustomTemplateAd -> onCustomTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd) },
            { ad, clickLabel -> logCustomTemplateClick(ad, clickLabel) }
        )
        return builder
    }

    /**
     * No attachAdHolder call is needed here, because createCustomTemplateItem already returns a
     * wrapped native-ad item linked to the holder.
     */
    private fun onCustomTemplateLoaded(
        adHolder: AdHolder,
        adObservable: Subject<AdHolder>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        logDebug("DFP unified request custom template ad loaded")
        val line_item_id = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.let { filterText(it) }
        adHolder.ad.item = createCustomTemplateItem(nativeCustomTemplateAd, adHolder)
        adHolder.ad.lineItemId = line_item_id
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun logCustomTemplateClick(ad: NativeCustomFormatAd, clickLabel: String) {
        logDebug("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Registers the promoted collection format. The view size is handed on to the load callback.
     */
    private fun addPromotedCollectionTemplate(
        builder: AdLoader.Builder,
        adHolder: AdHolder,
        adObservable: Subject<AdHolder>,
        viewWidth: Int,
        viewHeight: Int
    ): AdLoader.Builder {
        builder.forCustomFormatAd(
            "11863184",
            { nativeCustomTemplateAd ->
                onPromotedCollectionAdLoaded(
                    adObservable,
                    adHolder,
                    viewWidth,
                    viewHeight,
                    nativeCustomTemplateAd
                )
            },
            { ad, clickLabel -> logPromotedCollectionClick(ad, clickLabel) }
        )
        return builder
    }

    /**
     * Reads the collection reference and request options from the template, fetches the collection
     * and promotes its first item. A missing collection text errors the subject at once.
     */
    private fun onPromotedCollectionAdLoaded(
        adObservable: Subject<AdHolder>,
        adHolder: AdHolder,
        viewWidth: Int,
        viewHeight: Int,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        logDebug("DFP promoted collection ad loaded")
        val resizeOptions = nativeCustomTemplateAd.getText("FSAUnitID")?.toString()?.let { filterText(it) }
        val collection = nativeCustomTemplateAd.getText("collection")?.toString()?.let { filterText(it) }
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.let { filterText(it) }
        val filter = nativeCustomTemplateAd.getText("Filter")?.toString()?.let { filterText(it) }
        val lang = nativeCustomTemplateAd.getText("Lang")?.toString()?.let { filterText(it) }
        logDebug("Promoted Collection data: $collection [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")
        if (collection == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
        } else {
            // The fetch runs on the IO scheduler, and its outcome reaches the caller only through
            // the subject. If the stream is empty, first() throws inside doOnNext, so the failure
            // arrives in doOnError and errors the subject.
            AdRequests.loadPromotedCollection(collection, lineItemId, filter, lang).subscribeOnIo().doOnNext { collectionItem ->
                adHolder.ad.lineItemId = lineItemId
                adHolder.ad.item = setPromotedCollectionFields(collectionItem.stream.first(), nativeCustomTemplateAd)
                attachAdHolder(adHolder)
                adObservable.onNext(adHolder)
                adObservable.onComplete()
            }.doOnError { throwable: Throwable -> adObservable.onError(throwable) }.subscribe(
                NoOpConsumer()
            )
        }
    }

    private fun logPromotedCollectionClick(ad: NativeCustomFormatAd, clickLabel: String) {
        logDebug("DFP tap on custom template, label: $clickLabel")
    }

    private fun addPromotedStoryboardTemplate(
        builder: AdLoader.Builder,
        adHolder: AdHolder,
        adObservable: Subject<AdHolder>,
        viewWidth: Int,
        viewHeight: Int
    ): AdLoader.Builder {
        builder.forCustomFormatAd(
            "11917292",
            { nativeCustomTemplateAd ->
                onPromotedStoryboardAdLoaded(
                    adObservable,
                    adHolder,
                    viewWidth,
                    viewHeight,
                    nativeCustomTemplateAd
                )
            },
            { ad, clickLabel -> logPromotedStoryboardClick(ad, clickLabel) }
        )
        return builder
    }

    /**
     * Same flow as the promoted collection callback, but it loads a storyboard and applies sponsor
     * fields instead of collection fields.
     */
    private fun onPromotedStoryboardAdLoaded(
        adObservable: Subject<AdHolder>,
        adHolder: AdHolder,
        viewWidth: Int,
        viewHeight: Int,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        logDebug("DFP promoted storyboard ad loaded")
        val resizeOptions = nativeCustomTemplateAd.getText("FSAUnitsID")?.toString()?.let { filterText(it) }
        val storyboard = nativeCustomTemplateAd.getText("StoryBoard")?.toString()?.let { filterText(it) }
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.let { filterText(it) }
        val filter = nativeCustomTemplateAd.getText("Filter")?.toString()?.let { filterText(it) }
        val lang = nativeCustomTemplateAd.getText("Lang")?.toString()?.let { filterText(it) }
        logDebug("Promoted storyboard data: $storyboard [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang")
        // A blank storyboard value is rejected as well as a missing one.
        if (storyboard == null || storyboard.isBlank()) {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
        } else {
            // The request runs on the IO scheduler. If first() fails on an empty stream, that
            // failure is sent to the subject through doOnError.
            AdRequests.loadPromotedStoryboard(
                storyboard,
                lineItemId,
                filter,
                lang,
                1
            ).subscribeOnIo().doOnNext { storyboardItem ->
                adHolder.ad.lineItemId = lineItemId
                adHolder.ad.item = setSponsorFields(storyboardItem.stream.first(), nativeCustomTemplateAd)
                attachAdHolder(adHolder)
                adObservable.onNext(adHolder)
                adObservable.onComplete()
            }.doOnError { throwable: Throwable -> adObservable.onError(throwable) }.subscribe(
                NoOpConsumer()
            )
        }
    }

    private fun logPromotedStoryboardClick(ad: NativeCustomFormatAd, clickLabel: String) {
        logDebug("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Converts each DfpAdSize into an SDK AdSize and registers them all for one AdManagerAdView
     * format, using default view options.
     */
    private fun addBannerFormat(
        builder: AdLoader.Builder,
        bannerSizes: List<DfpAdSize>,
        adHolder: AdHolder,
        section: Section?,
        adObservable: Subject<AdHolder>,
        briefingRedesign: Boolean
    ): AdLoader.Builder {
        val adManagerAdViewLoadedListener = OnAdManagerAdViewLoadedListener { publisherAdView ->
            onBannerAdLoaded(
                adHolder,
                adObservable,
                briefingRedesign,
                section,
                publisherAdView
            )
        }
        val adSizes = bannerSizes.map { dfpAdSize -> AdSize(dfpAdSize.getWidth(), dfpAdSize.getHeight()) }.toTypedArray()
        builder.forAdManagerAdView(adManagerAdViewLoadedListener, *adSizes)
        return builder.withAdManagerAdViewOptions(
            AdManagerAdViewOptions.Builder().build()
        )
    }

    /**
     * Marks the ad as a standard mraid-adx banner and records the size actually served, which is
     * 0x0 when the view reports no size. It then builds and binds the item view and emits the
     * holder.
     */
    private fun onBannerAdLoaded(
        adHolder: AdHolder,
        adObservable: Subject<AdHolder>,
        briefingRedesign: Boolean,
        section: Section?,
        it: AdManagerAdView
    ) {
        logDebug("DFP unified request banner ad loaded")
        adHolder.ad.mediationAdapterClassName = it.responseInfo?.mediationAdapterClassName ?: ""
        adHolder.ad.ad_type = "standard"
        adHolder.ad.item.type = "mraid-adx"
        val dfpAdSize = DfpAdSize(it.adSize?.getWidth() ?: 0, it.adSize?.getHeight() ?: 0)
        adHolder.ad.item.dfp_ad_sizes = listOf(dfpAdSize)
        // The ad view is built and bound here, so the holder carries a ready view when subscribers
        // receive it.
        val adItemView = AdItemView2(FlipboardManager.instance.appContext)
        adItemView.fromBriefing = briefingRedesign
        adItemView.publisherAdView = it
        adItemView.bind(null, section, adHolder.ad.item)
        adHolder.view = adItemView
        attachAdHolder(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Registers the plain native ad format, which is always added by loadUnifiedAd.
     */
    private fun addNativeAdFormat(
        builder: AdLoader.Builder,
        adHolder: AdHolder,
        adObservable: Subject<AdHolder>
    ): AdLoader.Builder {
        builder.forNativeAd { unifiedNativeAd ->
            onNativeAdLoaded(adHolder, adObservable, unifiedNativeAd)
        }
        return builder
    }

    /**
     * The video check only affects the log message. The adapter name is recorded either way.
     */
    private fun onNativeAdLoaded(
        adHolder: AdHolder,
        adObservable: Subject<AdHolder>,
        unifiedNativeAd: NativeAd
    ) {
        if (log.isEnabled) {
            val hasVideoContent = unifiedNativeAd.mediaContent?.hasVideoContent() ?: false
            val type = if (hasVideoContent) {
                "native video ad"
            } else {
                "native ad"
            }
            logDebug(
                "DFP unified request $type loaded from adapter: " +
                        (unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: "")
            )
        }
        adHolder.ad.mediationAdapterClassName = unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""
        // createNativeAdItem returns an item that is already wrapped and linked, so this callback
        // emits it without calling attachAdHolder.
        adHolder.ad.item = createNativeAdItem(unifiedNativeAd, adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Builds an inner native-adx item from the SDK ad's assets and wraps it in a native-ad item
     * whose id is "ad-" plus the ad id. Both items point to the holder.
     */
    private fun createNativeAdItem(unifiedNativeAd: NativeAd, adHolder: AdHolder): FeedItem {
        val item = FeedItem()
        // The inner id comes from the SDK object's hashCode, so it is unique only as far as those
        // hash codes differ.
        item.id = "synthetic-dfp-native-ad-" + unifiedNativeAd.hashCode()

        item.type = "native-adx"
        item.dfpUnifiedNativeAd = unifiedNativeAd
        item.title = unifiedNativeAd.headline?.let { filterText(it) }
        item.strippedExcerptText = unifiedNativeAd.body?.let { filterText(it) }
        item.authorDisplayName = unifiedNativeAd.advertiser?.let { filterText(it) }
        item.callToActionText = unifiedNativeAd.callToAction?.let { filterText(it) }

        // Only the first image is used, and only when it has a uri. A missing drawable gives width
        // and height 0.
        val firstImage = unifiedNativeAd.images.firstOrNull()
        firstImage?.let {
            val uri = firstImage.uri
            if (uri != null) {
                val feedItemImage = Image(null, null, uri.toString())
                feedItemImage.drawable = firstImage.drawable
                feedItemImage.original_width = firstImage.drawable?.intrinsicWidth ?: 0
                feedItemImage.original_height = firstImage.drawable?.intrinsicHeight ?: 0
                item.image = feedItemImage
            }
        }

        item.adHolder = adHolder

        val newItem = FeedItem()
        newItem.type = "native-ad"
        newItem.refersTo = item
        newItem.id = "ad-" + adHolder.ad.ad_id
        newItem.dfpUnifiedNativeAd = unifiedNativeAd
        newItem.adHolder = adHolder
        return newItem
    }

    /**
     * Same two-level item as createNativeAdItem, but the assets are read from named template
     * fields.
     */
    private fun createCustomTemplateItem(
        nativeCustomTemplateAd: NativeCustomFormatAd,
        adHolder: AdHolder
    ): FeedItem {
        val item = FeedItem()
        item.id = "synthetic-dfp-native-ad-" + nativeCustomTemplateAd.hashCode()

        item.type = "native-adx"
        item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        item.title = nativeCustomTemplateAd.getText("headline")?.toString()?.let { filterText(it) }
        item.strippedExcerptText = nativeCustomTemplateAd.getText("body")?.toString()?.let { filterText(it) }
        item.authorDisplayName = nativeCustomTemplateAd.getText("advertiser")?.toString()?.let { filterText(it) }
        item.callToActionText = nativeCustomTemplateAd.getText("call_to_action")?.toString()?.let { filterText(it) }
        // The click url is stored without filterText, so "_" is kept as a value.
        item.sourceURL = nativeCustomTemplateAd.getText("click_url")?.toString()
        item.isBrandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"

        val imageObj = nativeCustomTemplateAd.getImage("image")
        imageObj?.let {
            // An image with no uri still creates an Image whose url is the literal text "null".
            val feedItemImage = Image(null, null, it.uri?.toString() ?: "null")
            feedItemImage.drawable = it.drawable
            feedItemImage.original_width = it.drawable?.intrinsicWidth ?: 0
            feedItemImage.original_height = it.drawable?.intrinsicHeight ?: 0
            item.image = feedItemImage
        }

        val authorImageObj = nativeCustomTemplateAd.getImage("logo")
        authorImageObj?.let {
            val feedItemImage = Image(null, null, it.uri?.toString() ?: "null")
            feedItemImage.drawable = it.drawable
            item.authorImage = feedItemImage
        }

        item.adHolder = adHolder

        val newItem = FeedItem()
        newItem.type = "native-ad"
        newItem.refersTo = item
        newItem.id = "ad-" + adHolder.ad.ad_id
        newItem.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        newItem.adHolder = adHolder
        return newItem
    }

    /**
     * Hides the caret on the inner item and wraps it in a native-ad item. Unlike the item builders
     * above, the wrapper reuses the inner item's id.
     */
    private fun wrapAsNativeAdItem(item: FeedItem, adHolder: AdHolder): FeedItem {
        item.hideCaretIcon = true
        val newItem = FeedItem()
        newItem.type = "native-ad"
        newItem.refersTo = item
        newItem.id = item.id
        newItem.adHolder = adHolder
        newItem.dfpNativeCustomTemplateAd = item.dfpNativeCustomTemplateAd
        return newItem
    }

    /**
     * Returns the first DFP ad unit that has a unit id.
     */
    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): AdUnit? = adHints.units.firstOrNull { it.type == "dfp" && it.unit_id != null }

    /**
     * Each targeting entry becomes SDK custom targeting. A collection is sent as a list of
     * strings, and any other value as its toString. For example, {"pos": 3, "kw": ["a", "b"]}
     * gives pos="3" and kw=["a","b"]. A null map sends no keys.
     */
    private fun buildAdRequest(neighboringUrls: List<String>, targetingKeyValues: Map<String, Any>?): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        val keyValues = targetingKeyValues ?: emptyMap()
        for ((key, value) in keyValues) {
            if (value is Collection<*>) {
                builder.addCustomTargeting(key, value.map { it.toString() })
                continue
            }
            builder.addCustomTargeting(key, value.toString())
        }
        // The "udid" targeting value doubles as the publisher provided id
        (keyValues["udid"] as? String)?.let { builder.setPublisherProvidedId(it) }
        // The log repeats every key/value pair so that a request can be matched against what the
        // server received.
        logDebug("DFP request info: Targeting key/values: ${keyValues.entries.joinToString { "${it.key}=${it.value}" }}")
        log.info("[GAM Request] Neighboring URLs ${neighboringUrls.joinToString(", ")}")
        // Neighboring content urls are attached to the request as given, including an empty list.
        builder.setNeighboringContentUrls(neighboringUrls)
        return builder.build()
    }

    /**
     * Returns the banner sizes the given view dimensions can accommodate.
     *
     * Also checks whether our client supports each banner size listed in the config
     * (DFPMinAppVersionBanner or DFPMinAppVersionBannerBriefing).
     */
    @JvmStatic
    fun getBannerAdSizes(viewWidth: Int, viewHeight: Int, adQueryConfig: AdQueryConfig, briefingRedesign: Boolean): List<DfpAdSize> {
        // The briefing flag chooses which minimum-version map applies. Every size needs its
        // request flag, the version check and, except for 1x1, a view large enough. For example,
        // 320 by 500 with all flags set yields 300x250 and 1x1, because 500 is under 600 and 320
        // is under 360.
        val setting = ConfigManager.configSetting()
        val minimumAppVersion = if (briefingRedesign) {
            setting.dfpMinAppVersionBannerBriefing
        } else {
            setting.dfpMinAppVersionBanner
        }

        val adSizes = ArrayList<DfpAdSize>()
        if (adQueryConfig.request300x250 && viewWidth >= 300 && viewHeight >= 250) {
            if (AdHelper.isVersionSupported(minimumAppVersion["300x250"], briefingRedesign)) {
                adSizes.add(DfpAdSize(300, 250))
            }
        }
        if (adQueryConfig.request300x600 && viewWidth >= 300 && viewHeight >= 600) {
            if (AdHelper.isVersionSupported(minimumAppVersion["300x600"], briefingRedesign)) {
                adSizes.add(DfpAdSize(300, 600))
            }
        }
        if (adQueryConfig.request360x470 && viewWidth >= 360 && viewHeight >= 470 ) {
            if (AdHelper.isVersionSupported(minimumAppVersion["360x470"], briefingRedesign)) {
                adSizes.add(DfpAdSize(360, 470))
            }
        }
        if (adQueryConfig.request1x1) {
            if (AdHelper.isVersionSupported(minimumAppVersion["1x1"],
                    briefingRedesign)) {
                adSizes.add(DfpAdSize(1, 1))
            }
        }
        return adSizes
    }

    /**
     * Requests custom video controls for native video, so the app's own controls are used instead
     * of the SDK defaults.
     */
    private fun getNativeAdOptons(): NativeAdOptions {
        val videoOptions: VideoOptions = VideoOptions.Builder()
            .setCustomControlsRequested(true)
            .build()
        return NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
    }

    /**
     * Requests a single ad, handing the request parameters on to the loading pipeline.
     */
    private fun getSingleAd(
        ad: Ad,
        pageWidth: Int,
        pageHeight: Int,
        briefingRedesign: Boolean,
        fixedSize: Boolean,
        isTile: Boolean,
        adQueryConfig: AdQueryConfig = AdQueryConfig(),
        neighboringUrls: List<String>,
        section: Section? = null,
        isPreCacheRequest: Boolean = true,
        useTamSdk: Boolean = false,
        numberOfAdRequests: Int = -1,
        flintAd: Ad? = null,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null,
    ): Observable<AdHolder> {
        // just(0) only triggers the chain. The blocking advertising-id lookup runs on the worker
        // scheduler, and then the pipeline starts. The chain is cold, so no request is made until
        // something subscribes.
        return Observable.just(0)
            .observeOnWorker()
            .map(AdvertisingIdFetcher.INSTANCE)
            .subscribeOnWorker()
            .flatMap(AdLoadingPipeline(
                ad,
                numberOfAdRequests,
                flintAd,
                section,
                pageWidth,
                pageHeight,
                adQueryConfig,
                briefingRedesign,
                isTile,
                fixedSize,
                brandSafetyTargetingKeys,
                neighboringUrls,
                isPreCacheRequest,
                useTamSdk
            ))
    }

    @JvmStatic
    fun handleDfpMraidAd(adHolder: AdHolder, section: Section?, briefingRedesign: Boolean, neighboringUrls: List<String>, bannerSizes: List<DfpAdSize>?, targetingKeyValues: Map<String, Any>?): Observable<AdHolder> {
        // A trace marker is recorded before any work, so the whole banner path shows up in traces.
        FlipboardUiUtils.trace("NativeAdHelper:handleDfpMraidAd")
        logDebug("[ Loading DFP banner ad... ]")
        // A configured override replaces the item's unit id with the whole override text, without
        // the comma split that loadUnifiedAd applies.
        AdOverrideSettings.getGamUnitIdOverride()?.let { dfpTestUnitId ->
            adHolder.ad.item.dfp_unit_id = dfpTestUnitId
        }
        logDebug("DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${bannerSizes?.joinToString { "${it.getWidth()}x${it.getHeight()}" }}")
        // Serialized so that SDK callbacks arriving on different threads are delivered to
        // subscribers one at a time.
        val adObservable: Subject<AdHolder> = PublishSubject.create<AdHolder>().toSerialized()
        // With no banner sizes, no ad view is built. The problem is reported, and an error is
        // returned at once.
        if (bannerSizes.hasItems()) {
            val mDfpAdView = AdManagerAdView(FlipboardManager.instance.appContext)
            adHolder.ad.item.dfp_unit_id?.let { adUnitId -> mDfpAdView.adUnitId = adUnitId }
            if (bannerSizes != null) {
                val adSizes = bannerSizes.map { dfpAdSize -> AdSize(dfpAdSize.getWidth(), dfpAdSize.getHeight()) }.toTypedArray()
                mDfpAdView.setAdSizes(*adSizes)
            }
            val requestStartTime = System.currentTimeMillis()
            // A failure is forwarded only while someone is subscribed. Success records timing,
            // adapter name and served size, then binds the view and emits once.
            mDfpAdView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(i: LoadAdError) {
                    logDebug("DFP banner ad failed to load (" + i.code + ")")
                    adHolder.ad.loadingTime += System.currentTimeMillis() - requestStartTime
                    if (adObservable.hasObservers())
                        adObservable.onError(IOException("DFP Ad failed to load, error code ${i.code}"))
                }

                override fun onAdLoaded() {
                    logDebug("DFP banner ad loaded, ad size: " + mDfpAdView.adSize)
                    adHolder.ad.loadingTime += System.currentTimeMillis() - requestStartTime
                    adHolder.ad.mediationAdapterClassName = mDfpAdView.responseInfo?.mediationAdapterClassName ?: ""
                    adHolder.ad.item.dfp_ad_sizes = listOf(DfpAdSize(mDfpAdView.adSize?.getWidth() ?: 0, mDfpAdView.adSize?.getHeight() ?: 0))
                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.type = "mraid-adx"
                    val adItemView = AdItemView2(FlipboardManager.instance.appContext)
                    adItemView.fromBriefing = briefingRedesign
                    adItemView.publisherAdView = mDfpAdView
                    adItemView.bind(null, section, adHolder.ad.item)
                    adHolder.view = adItemView
                    attachAdHolder(adHolder)
                    adObservable.onNext(adHolder)
                    adObservable.onComplete()
                }

                // Opening the ad counts as a click and is tracked with the item's own click
                // values.
                override fun onAdOpened() {
                    super.onAdOpened()
                    adHolder.ad.item?.let { item ->
                        AdManager.trackAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, briefingRedesign)
                    }
                }
            }
            mDfpAdView.loadAd(buildAdRequest(neighboringUrls, targetingKeyValues))
        } else {
            val exception = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            CrashReporter.reportException(exception)
            return Observable.error(exception)
        }
        // No result within the configured number of seconds ends the stream with a
        // TimeoutException. That case alone is also reported.
        val dfpMraidAdsTimeoutSeconds = ConfigManager.configSetting().dfpMraidAdsTimeoutSeconds
        return adObservable.timeout(dfpMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS).doOnError { throwable: Throwable ->
            if (throwable is TimeoutException) {
                CrashReporter.reportThrowable(throwable, "DFP request timed out after $dfpMraidAdsTimeoutSeconds seconds")
            }
        }
    }

    /**
     * Requests the first "dfp_redirect" ad of the list; the first other ad is passed along as the Flint ad.
     */
    @JvmStatic
    fun loadAdsWithFallback(
        ads: List<Ad>,
        pageWidth: Int,
        pageHeight: Int,
        briefingRedesign: Boolean,
        fixedSize: Boolean,
        isTile: Boolean,
        adQueryConfig: AdQueryConfig,
        neighboringUrls: List<String>,
        section: Section?,
        numberOfAdRequests: Int,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?
    ): Observable<AdHolder> {
        // The first ad that is not a redirect becomes the fallback ad. The first redirect ad is
        // requested, or a new "no-ad" Ad when the list has none.
        val flintAd = ads.firstOrNull { it.sub_type != "dfp_redirect" }
        val dfpRedirectAd = ads.firstOrNull { it.sub_type == "dfp_redirect" } ?: Ad().apply { ad_type = "no-ad" }
        val useTamSdk = isAmazonTamEnabled(briefingRedesign)
        return getSingleAd(
            dfpRedirectAd,
            pageWidth,
            pageHeight,
            briefingRedesign,
            fixedSize,
            isTile,
            adQueryConfig,
            neighboringUrls,
            section,
            useTamSdk = useTamSdk,
            numberOfAdRequests = numberOfAdRequests,
            flintAd = flintAd,
            brandSafetyTargetingKeys = brandSafetyTargetingKeys
        ).onErrorReturn { _: Throwable ->
            val firstAd = ads.first()
            firstAd.ad_type = "no-ad"
            AdHolder(firstAd)
        }.observeOnMain()
    }

    /**
     * Requests the ads one after the other, falling back to the next ad when a request fails.
     */
    @JvmStatic
    fun loadAdsChained(
        ads: List<Ad>,
        pageWidth: Int,
        pageHeight: Int,
        briefingRedesign: Boolean,
        fixedSize: Boolean,
        isTile: Boolean,
        adQueryConfig: AdQueryConfig,
        neighboringUrls: List<String>,
        section: Section? = null,
        numberOfAdRequests: Int = -1,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdHolder> {
        // When the measurement SDK is disabled, every ad loses its verification scripts before any
        // request is built.
        if (ConfigProvider.getConfig().disableOpenMeasurementSDK) {
            for (ad in ads) {
                ad.vendor_verification_scripts = null
                ad.opensdk_preembedded = false
            }
        }
        val useTamSdk = isAmazonTamEnabled(briefingRedesign)
        // The list must be non-empty, because ads[0] is read before the loop.
        var adObservable = getSingleAd(
            ads[0],
            pageWidth,
            pageHeight,
            briefingRedesign,
            fixedSize,
            isTile,
            adQueryConfig,
            neighboringUrls,
            section,
            useTamSdk = useTamSdk,
            numberOfAdRequests = numberOfAdRequests,
            brandSafetyTargetingKeys = brandSafetyTargetingKeys
        )
        for (i in 1 until ads.size) {
            // Each ad gets its own cold request, so building it here does not start it.
            val nextObservable = getSingleAd(
                ads[i],
                pageWidth,
                pageHeight,
                briefingRedesign,
                fixedSize,
                isTile,
                adQueryConfig,
                neighboringUrls,
                section,
                useTamSdk = useTamSdk,
                numberOfAdRequests = numberOfAdRequests,
                brandSafetyTargetingKeys = brandSafetyTargetingKeys
            )
            // Each failure resumes with the next ad's request. With ads A, B and C, if A and B
            // fail the caller receives C's holder, and B is only requested after A fails. No
            // fallback ad is passed on this path.
            adObservable = adObservable.onErrorResumeNext { _: Throwable -> nextObservable }
        }
        // When every ad fails, the caller receives the first ad marked "no-ad" instead of an
        // error. Results are delivered on the main thread.
        return adObservable.onErrorReturn { _: Throwable -> AdHolder(ads.first().apply { ad_type = "no-ad" }) }.observeOnMain()
    }

    /**
     * Loads an ad with a unified native + banner request, or a banner-only request when native ads
     * are not supported by this app version.
     */
    @JvmStatic
    fun loadUnifiedAd(
        adHolder: AdHolder,
        section: Section?,
        briefingRedesign: Boolean,
        viewWidth: Int,
        viewHeight: Int,
        neighboringUrls: List<String>,
        bannerSizes: List<DfpAdSize>? = null,
        targetingKeyValues: Map<String, Any>? = null,
        allowPromotedCollection: Boolean = false,
        flintWinAd: Ad? = null,
        useDfpUnitIdOverride: Boolean = true
    ): Observable<AdHolder> {
        // When the app version does not support native ads, the request falls back to banner-only
        // and none of the formats below are used.
        val setting = ConfigManager.configSetting()
        val minimumAppVersion = if (briefingRedesign) setting.dfpMinAppVersionNativeBriefing else setting.dfpMinAppVersionNative
        if (!AdHelper.isVersionSupported(minimumAppVersion, briefingRedesign)) {
            return handleDfpMraidAd(adHolder, section, briefingRedesign, neighboringUrls, bannerSizes, targetingKeyValues)
        }
        logDebug("[ Loading DFP ad using native + banner unified request ... ]")
        val adObservable: Subject<AdHolder> = PublishSubject.create<AdHolder>().toSerialized()
        if (useDfpUnitIdOverride) {
            // A comma-separated override is chosen by position modulo the count. For example,
            // "u1,u2,u3" at position 4 picks index 1, "u2".
            AdOverrideSettings.getGamUnitIdOverride()?.let { dfpTestUnitIds ->
                // Several override unit ids rotate by ad position
                val unitIds = dfpTestUnitIds.split(",")
                val ad = adHolder.ad
                ad.item.dfp_unit_id = unitIds[ad.position % unitIds.size]
            }
        }
        logDebug("DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${bannerSizes?.joinToString { "${it.getWidth()}x${it.getHeight()}" }}")
        val context = FlipboardManager.instance.appContext
        // The unit id must be set by now, or the !! throws before any request is built.
        val builder = AdLoader.Builder(context, adHolder.ad.item.dfp_unit_id!!).withNativeAdOptions(getNativeAdOptons())
        // Native is always registered. The other formats are added only when their conditions
        // pass, and the first format that loads completes the subject.
        addNativeAdFormat(builder, adHolder, adObservable)
        val templateSetting = ConfigManager.configSetting()
        if (AdHelper.isVersionSupported(
                if (briefingRedesign) templateSetting.dfpMinAppVersionNativeCustomTemplateBriefing
                else templateSetting.dfpMinAppVersionNativeCustomTemplate,
                briefingRedesign
            )
        ) {
            addCustomTemplate(builder, adHolder, adObservable)
        }
        val storyboardMinAppVersion = ConfigManager.configSetting().dfpMinAppVersionPromotedStoryboardCustomTemplate
        // The storyboard version check always passes false as the briefing flag, whatever
        // briefingRedesign is.
        if (AdHelper.isVersionSupported(storyboardMinAppVersion, false)) {
            addPromotedStoryboardTemplate(builder, adHolder, adObservable, viewWidth, viewHeight)
        }
        val collectionMinAppVersion = ConfigManager.configSetting().dfpMinAppVersionPromotedCollectionCustomTemplate
        if (allowPromotedCollection && AdHelper.isVersionSupported(collectionMinAppVersion, briefingRedesign)) {
            addPromotedCollectionTemplate(builder, adHolder, adObservable, viewWidth, viewHeight)
        }
        val fsaMinAppVersion = ConfigManager.configSetting().dfpMinAppVersionFSACustomTemplate
        // The FSA template needs a 1x1 entry among the banner sizes. For example, [300x250, 1x1]
        // enables it, while a null list does not.
        val hasFsaSize = bannerSizes?.firstOrNull { it.getWidth() == 1 && it.getHeight() == 1 } != null
        if (hasFsaSize && AdHelper.isVersionSupported(fsaMinAppVersion, briefingRedesign)) {
            addFsaCustomTemplate(builder, adHolder, adObservable)
        }
        // The header-bidding template is registered only when a fallback ad was supplied, so its
        // win can be served in place of a request result.
        if (flintWinAd != null) {
            addHeaderBiddingTemplate(builder, adObservable, flintWinAd)
        }
        if (bannerSizes != null) {
            addBannerFormat(builder, bannerSizes, adHolder, section, adObservable, briefingRedesign)
        }
        val requestStartTime = System.currentTimeMillis()
        // onAdLoaded only records timing and links the fallback ad to the holder. The emission
        // itself comes from the format callback that matched.
        builder.withAdListener(object : AdListener() {
            override fun onAdImpression() {}

            override fun onAdLoaded() {
                val elapsed = System.currentTimeMillis() - requestStartTime
                adHolder.ad.loadingTime += elapsed
                flintWinAd?.let {
                    it.loadingTime += elapsed
                    adHolder.flintAd = it
                }
            }

            // On failure with a fallback ad, that ad is served in its own holder instead of an
            // error. Error code 3 is the SDK's no-fill code, and for it the impression reason
            // records "GAM_nofill_" plus the fallback's flcpm.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                val code = adError.code
                logDebug("DFP ad request failed to load, error code ($code)")
                adHolder.ad.loadingTime += System.currentTimeMillis() - requestStartTime
                if (adObservable.hasObservers()) {
                    if (flintWinAd != null) {
                        logDebug("We serve Flint ad instead")
                        val flintHolder = AdHolder(flintWinAd)
                        attachAdHolder(flintHolder)
                        if (code == 3) {
                            flintWinAd.impressionReason = "GAM_nofill_" + flintWinAd.flcpm
                        }
                        adObservable.onNext(flintHolder)
                        adObservable.onComplete()
                    } else if (adObservable.hasObservers()) {
                        adObservable.onError(IOException("DFP ad request failed to load, error code ($code)"))
                    }
                }
            }

            // Clicks are tracked with the ad-level click values, unlike handleDfpMraidAd, which
            // uses the item's values.
            override fun onAdOpened() {
                val ad = adHolder.ad
                AdManager.trackAdClick(ad.click_value, ad.click_tracking_urls, ad, briefingRedesign)
            }
        }).build()
        // The request is sent only after every format and the listener have been registered on the
        // builder.
        builder.build().loadAd(buildAdRequest(neighboringUrls, targetingKeyValues))
        // The same timeout setting as the banner-only path applies here. A timeout is reported and
        // reaches the caller as an error.
        val dfpMraidAdsTimeoutSeconds = ConfigManager.configSetting().dfpMraidAdsTimeoutSeconds
        return adObservable.timeout(dfpMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS).doOnError { throwable: Throwable ->
            if (throwable is TimeoutException) {
                CrashReporter.reportThrowable(throwable, "DFP request timed out after $dfpMraidAdsTimeoutSeconds seconds")
            }
        }
    }

    /**
     * The config flags disable the feature, so they are inverted. Briefing and non-briefing
     * screens each have their own flag.
     */
    private fun isAmazonTamEnabled(briefingRedesign: Boolean): Boolean {
        return if (briefingRedesign)
            !ConfigProvider.getConfig().disableAmazonTAMBriefing
        else
            !ConfigProvider.getConfig().disableAmazonTAM
    }

    @JvmStatic
    fun requestAmazonBids(): Observable<Map<String, Any>> {
        // Cold: each subscription sends a new bid request with one 300x250 slot. The slot constant
        // is chosen by the app flag, and results go to AmazonAdCallback, which holds the emitter.
        return Observable.create<Map<String, Any>> { emitter ->
            val dtbAdRequest = DTBAdRequest()
            val usPrivacyString = ConsentHelper.ccpaConsent
            // The US privacy string is sent only when consent data exists. Otherwise the request
            // goes out without it.
            if (usPrivacyString != null) {
                dtbAdRequest.putCustomTarget("us_privacy", usPrivacyString)
            }
            val adSlot = DTBAdSize(300, 250, if (FlipboardManager.instance.useAlternateAmazonSlot()) "AMAZON_SLOT_UUID_A" else "AMAZON_SLOT_UUID_B")
            dtbAdRequest.setSizes(adSlot)
            dtbAdRequest.loadAd(AmazonAdCallback(emitter))
        }
    }

    /**
     * Links the holder to the ad's item and does nothing when the item is null. A group passes the
     * holder to all its children. A non-video item that is neither mraid nor mraid-adx is wrapped,
     * replacing ad.item.
     */
    private fun attachAdHolder(adHolder: AdHolder) {
        val item = adHolder.ad.item
        if (item == null) return

        item.adHolder = adHolder
        if (item.isGroup()) {
            item.items?.forEach { it.adHolder = adHolder }
        } else if (!item.isVideoAd() && !item.isMraidAd && !item.isMraidAdx) {
            adHolder.ad.item = wrapAsNativeAdItem(item, adHolder)
        }
    }

    /**
     * Treats "_" and blank text as missing. For example, "  " and "_" give null, while "Sports" is
     * returned unchanged.
     */
    private fun filterText(s: String): String? = if (s == "_" || s.isBlank()) null else s
}
