package app.startup

import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import app.ads.AdQueryConfig
import app.messaging.NoOpConsumer
import app.messaging.ValueHolder
import app.rx.AdEmitter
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
import wk.l_2
import wk.o_2
import zk.e_2
import zk.f_2

object NativeAdHelper {

    /**
     * The Int argument is ignored. The result holds a limit-tracking flag, or null when there is
     * no ID or the lookup fails.
     */
    class AdvertisingIdFetcher private constructor() : f_2<Int, ValueHolder<String?>> {
        override fun apply(integer: Int): ValueHolder<String?> {
            return try {
                // getAdvertisingIdInfo blocks and refuses to run on the main thread. Any failure
                // here yields an empty holder rather than an error.
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.applicationContext)
                val id = adInfo.id
                if (id != null) {
                    val limit = if (adInfo.isLimitAdTrackingEnabled) "1" else "0"
                    // Only the limit-ad-tracking flag is kept, as "1" when limited and "0"
                    // otherwise. The advertising ID itself is read just to check that one exists.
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
            val INSTANCE: AdvertisingIdFetcher = AdvertisingIdFetcher()
        }
    }
    
    class AdLoadingPipeline constructor(private val ad: Ad, private val position: Int, private val secondaryAd: Ad?, private val section: Section?, private val adRangeStart: Int, private val adRangeEnd: Int, private val adQueryConfig: AdQueryConfig, private val videoAllowed: Boolean, private val briefingMode: Boolean, private val vastAllowed: Boolean, private val brandSafetyKeys: BrandSafetyTargetingKeys, private val keywords: List<String>, private val applyUnitId: Boolean, private val preferMediumRect: Boolean) : f_2<ValueHolder<String?>, o_2<out AdHolder>> {
        override fun apply(isLimitAdTrackingEnabled: ValueHolder<String?>): o_2<out AdHolder> {
            val log = AdManager.log
            if (log.isEnabled) {
                Log.d(if (log == FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + log.name, "Ad position: " + position + ", ad type: " + ad.ad_type + ", ad item type: " + ad.item?.type + " ")
            }
            
            // Both ads carry the same slot position.
            ad.position = position
            if (secondaryAd != null) {
                secondaryAd!!.position = position
            }
            val adHolder = AdHolder(ad)
            val adHints = if (section != null) section.meta?.adHints else null
            val adUnit = if (adHints != null) findDfpAdUnit(adHints) else null
            val adSizes = buildBannerSizes(adRangeStart, adRangeEnd, adQueryConfig, videoAllowed)
            val customTargetingKeys = AdHelper.buildAdParams(briefingMode, videoAllowed, position, vastAllowed, adUnit, brandSafetyKeys, secondaryAd, isLimitAdTrackingEnabled.value)
            val dfpAppIsEligibleForVast = AdManager2.isEnabled() && VideoSourceManager.isSignedOut() && vastAllowed
            // The secondary ad is passed on as a waterfall fallback only when it has an flcpm. A
            // VAST secondary also needs the app to be eligible for VAST.
            val isWaterfall = secondaryAd != null && secondaryAd!!.flcpm != null && (!secondaryAd!!.isVast || dfpAppIsEligibleForVast)
            val adObservable = if ((ad.ad_type == "standard" && ad.item.isMraidAdx)) {
                loadDfpBannerAd(adHolder, section, videoAllowed, keywords, adSizes, customTargetingKeys)
            } else if ((ad.ad_type == "native" && ad.item.isNativeAdx)) {
                // Native ADX requests pass no sizes and no waterfall ad.
                loadNativeAndBannerAd(adHolder, section, videoAllowed, adRangeStart, adRangeEnd, keywords, null, customTargetingKeys, false, null)
            } else if (ad.ad_type == "native" && ad.item?.isDfpRedirect == true && (adUnit != null || ad.item?.dfp_unit_id != null)) {
                // A unit from the section's ad hints replaces the item's own dfp_unit_id only when
                // applyUnitId is set. Otherwise the item's unit is kept.
                if (applyUnitId && adUnit != null) {
                    adHolder.ad.item.dfp_unit_id = adUnit.unit_id
                }
                // A 300x250 slot waits for the TAM targeting keys before the ad request
                if (preferMediumRect && adSizes.firstOrNull { it.width == 300 && it.height == 250 } != null) {
                    val b4 = System.currentTimeMillis()
                    RxUtils.applyBackgroundSchedulers(loadAmazonBids()).O(f_2 { tamCustomTargetingKeyValues ->
                        val length = System.currentTimeMillis() - b4
                        // Time spent waiting for bids is added to the ad's loading time, so the
                        // reported time covers the whole request.
                        ad.loadingTime = ad.loadingTime + length
                        loadNativeAndBannerAd(adHolder, section, videoAllowed, adRangeStart, adRangeEnd, keywords, adSizes, tamCustomTargetingKeyValues + customTargetingKeys, adQueryConfig.isEnabled(), if (isWaterfall) secondaryAd else null, applyUnitId)
                    })
                } else {
                    loadNativeAndBannerAd(adHolder, section, videoAllowed, adRangeStart, adRangeEnd, keywords, adSizes, customTargetingKeys, adQueryConfig.isEnabled(), if (isWaterfall) secondaryAd else null, applyUnitId)
                }
            } else if (ad.isValid && !ad.isThirdPartyNetworkAd) {
                // VAST ads are refused when vastAllowed is false.
                if (ad.isVast && !vastAllowed) {
                    l_2.J(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                } else {
                    prepareHolder(adHolder)
                    l_2.d0(adHolder)
                }
            } else {
                l_2.J(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
            }
            // Whichever branch ran, a non-blank brandsafety value triggers a fetch of its keys.
            // The keys are stored on the holder, and the same holder is passed on. A null or blank
            // value passes the result on unchanged.
            return adObservable.O(f_2 {
                val brandsafety = ad.brandsafety
                if (!brandsafety.isNullOrBlank()) {
                    return@f_2 AdRequests.brandSafetyKeysForAd(brandsafety).E(BrandSafetyKeysSetter(adHolder)).e0(BrandSafetyLoader(adHolder))
                } else {
                    return@f_2 l_2.d0(it)
                }
            })
        }
    
        /**
         * The keys are discarded here because BrandSafetyKeysSetter has already stored them on the
         * holder.
         */
        class BrandSafetyLoader constructor(private val adHolder: AdHolder) : f_2<BrandSafetyKeys, AdHolder> {
            override fun apply(brandSafetyKeys: BrandSafetyKeys): AdHolder {
                return adHolder
            }
        }
        
        class BrandSafetyKeysSetter constructor(private val adHolder: AdHolder) : e_2<BrandSafetyKeys> {
            override fun accept(brandSafetyKeys: BrandSafetyKeys) {
                // Update brand safety keys, if we have a new one.
                adHolder.brandSafetyKeys = brandSafetyKeys
            }
        }
    }
    
    class StoryboardAdLoader(private val adHolder: AdHolder, private val dfpAd: NativeCustomFormatAd, private val lineItemId: String, private val dfpGalleryId: String?, private val adEmitter: AdEmitter<AdHolder>, private val adRangeStart: Int, private val adRangeEnd: Int) : e_2<FeedItemStream> {

        override fun accept(feedItemStream: FeedItemStream) {
            var galleryItem: FeedItem? = null
            val items = feedItemStream.stream
            if (items != null) {
                // Only the first section item is used, and any later ones are ignored.
                for (item in items) {
                    if (item.isSection) {
                        galleryItem = item
                        break
                    }
                }
            }
            if (galleryItem != null) {
                adHolder.ad.item = applySponsor(galleryItem, dfpAd)
                adHolder.ad.lineItemId = lineItemId
                prepareHolder(adHolder)
                // Each path ends the emitter exactly once, either with onNext and onComplete or
                // with onError.
                if (dfpGalleryId == null) {
                    adEmitter.onNext(adHolder)
                    adEmitter.onComplete()
                } else {
                    // If the companion ad fails to load, the whole storyboard is dropped with an
                    // error instead of being emitted without it.
                    RxUtils.applySchedulers(loadDfpRedirectAd(null, dfpGalleryId.toString(), adRangeStart, adRangeEnd)).E {
                        adHolder.ad.dfp_companion_ad = it
                        adEmitter.onNext(adHolder)
                        adEmitter.onComplete()
                    }.C {
                        val log = AdManager.log
                        if (log.isEnabled) {
                            Log.d(if (log == FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + log.name, "promoted storyboard FSA failed to load, dropping promoted storyboard")
                        }
                        adEmitter.onError(it)
                    }.c(NoOpConsumer())
                }
            } else {
                adEmitter.onError(IllegalStateException("no storyboard is returned"))
            }
        }
    }

    class StoryboardErrorForwarder(private val adEmitter: AdEmitter<AdHolder>) : e_2<Throwable> {

        override fun accept(throwable: Throwable) {
            adEmitter.onError(throwable)
        }
    }

    class CollectionAdLoader(private val adHolder: AdHolder, private val dfpAd: NativeCustomFormatAd, private val lineItemId: String, private val dfpCollectionId: String?, private val adEmitter: AdEmitter<AdHolder>, private val adRangeStart: Int, private val adRangeEnd: Int) : e_2<FeedItemStream> {

        override fun accept(feedItemStream: FeedItemStream) {
            var collectionItem: FeedItem? = null
            val items = feedItemStream.stream
            if (items != null) {
                for (item in items) {
                    // The first group that has child items is taken. Empty groups are skipped.
                    if (item.isGroup && RxUtils.isNotNullOrEmpty(item.items)) {
                        collectionItem = item
                        break
                    }
                }
            }
            if (collectionItem != null) {
                adHolder.ad.item = applyPresentedBy(collectionItem, dfpAd)
                adHolder.ad.lineItemId = lineItemId
                // The franchise ID and type come from the chosen group, not from the DFP ad.
                adHolder.ad.franchiseId = collectionItem.remoteid
                adHolder.ad.franchiseType = collectionItem.type
                prepareHolder(adHolder)
                if (dfpCollectionId == null) {
                    adEmitter.onNext(adHolder)
                    adEmitter.onComplete()
                } else {
                    // If the companion ad fails to load, the whole collection is dropped with an
                    // error instead of being emitted without it.
                    RxUtils.applySchedulers(loadDfpRedirectAd(null, dfpCollectionId.toString(), adRangeStart, adRangeEnd)).E {
                        adHolder.ad.dfp_companion_ad = it
                        adEmitter.onNext(adHolder)
                        adEmitter.onComplete()
                    }.C {
                        val log = AdManager.log
                        if (log.isEnabled) {
                            Log.d(if (log == FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + log.name, "promoted collection FSA failed to load, dropping promoted collection")
                        }
                        adEmitter.onError(it)
                    }.c(NoOpConsumer())
                }
            } else {
                adEmitter.onError(IllegalStateException("no collection is returned"))
            }
        }
    }

    class ErrorForwarder(private val adEmitter: AdEmitter<AdHolder>) : e_2<Throwable> {

        override fun accept(throwable: Throwable) {
            adEmitter.onError(throwable)
        }
    }

    object HeaderEntryFormatter : (Map.Entry<String, MutableList<String>>) -> CharSequence {
        override fun invoke(entry: Map.Entry<String, MutableList<String>>): CharSequence {
            // The list prints through its toString, e.g. key "a" with ["1","2"] gives "a=[1, 2]".
            return entry.key + "=" + entry.value
        }
    }

    object QueryParamFormatter : (Map.Entry<String, Any>) -> CharSequence {
        override fun invoke(entry: Map.Entry<String, Any>): CharSequence {
            // The value prints through its toString.
            return entry.key + "=" + entry.value
        }
    }

    object DfpSizeFormatter : (DfpAdSize) -> CharSequence {
        override fun invoke(it: DfpAdSize): CharSequence {
            // A size of 300 by 250 gives "300x250".
            return "${it.width}x${it.height}"
        }
    }

    object DfpSizeLabeler : (DfpAdSize) -> CharSequence {
        override fun invoke(it: DfpAdSize): CharSequence {
            return "${it.width}x${it.height}"
        }
    }
}
