/*
 * Builds and sends ad requests. Click, impression and metric logging and section ad queries go
 * through one of two lazily built Retrofit clients chosen by fromBriefing, while promoted
 * storyboards use adApiClient and brand-safety keys come through a disk-cached OkHttp client. Both
 * ad clients run commonHeaderInterceptor first, which adds device, locale and advertising-id
 * parameters and the User-Agent. A client-specific interceptor then adds user and version
 * parameters, and trackingInterceptor reports the final URL. Optional override functions, when set
 * and returning non-null, replace the network call.
 */
package flipboard.service

import android.os.Build
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.startup.LocationHelper
import app.startup.VideoSourceManager
import core.formatFlipboardAndroidUserAgent
import app.experiments.ExperimentsManager
import flipboard.consent.ConsentHelper
import flipboard.gui.board.AdHelper
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.FlipLogger
import util.RxUtils
import dk.StringUtils
import app.inject.InMobiUnifiedIds
import io.reactivex.rxjava3.core.Observable
import json.JsonUtil
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

object AdRequests {
    /**
     * Once Play Services returns an id it is kept here for all later requests; while null, each
     * request made through the ad clients tries the lookup again.
     */
    @Volatile
    private var advertisingId: String? = null
    @Volatile
    private var limitAdTracking = false
    /**
     * Counts only lookups that threw; once it reaches 3, Play Services is no longer asked and
     * requests go out without advertising parameters.
     */
    private var advertisingIdRetries = 0
    private val flipboardHeaderInterceptor: FlipboardHeaderInterceptor
        get() = _flipboardHeaderInterceptor.value
    /**
     * lazy accepts the factory because it implements () -> FlipboardHeaderInterceptor, so the
     * interceptor is built once, on first use by flipboardClient.
     */
    private val _flipboardHeaderInterceptor = lazy(FlipboardHeaderInterceptorFactory())
    private val briefingHeaderInterceptor: BriefingHeaderInterceptor
        get() = _briefingHeaderInterceptor.value
    private val _briefingHeaderInterceptor = lazy(BriefingHeaderInterceptorFactory())
    /**
     * Added last in both ad clients, so it reports the URL after every query parameter has been
     * set.
     */
    private val trackingInterceptor = Interceptor { chain ->
        val request = chain.request()

        val app = FlipboardManager.instance
        app.networkTracker.trackNetworkUrl(request.url.toString())
        chain.proceed(request)
    }
    private val commonHeaderInterceptor = Interceptor { chain ->
        val newUrlBuilder = chain.request().url.newBuilder()
        // setQueryParameter replaces any value of the same name already on the URL, so
        // caller-supplied locale, device, model or udid values are overwritten.
        newUrlBuilder.setQueryParameter("locale", Locale.getDefault().toString())
        val app = FlipboardManager.instance
        newUrlBuilder.setQueryParameter("device", app.flapClient.deviceName)
        newUrlBuilder.setQueryParameter("model", app.flapClient.model)
        newUrlBuilder.setQueryParameter("udid", app.udid)
        // Example: release "14" on SDK 34 gives os_version=14/34.
        newUrlBuilder.setQueryParameter(
            "os_version",
            Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT
        )

        // Get the Google Play advertising ID, giving up after three failed attempts.
        if (advertisingId == null && advertisingIdRetries < 3) {
            var adInfo: AdvertisingIdClient.Info? = null
            try {
                // This is a blocking call, made on whichever thread is executing the request; a
                // null result without an exception leaves the retry count unchanged.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(
                    app.applicationContext
                )
            } catch (e: Exception) {
                if (FlipLogger.main.isEnabled) {
                    Log.w(FlipLogger.tag(), "Play Services not available", e)
                }
                ++advertisingIdRetries
            }
            if (adInfo != null) {
                limitAdTracking = adInfo.isLimitAdTrackingEnabled
                advertisingId = adInfo.id
            }
        }
        // With limit tracking on, the real id is withheld and a constant UUID goes in its place;
        // limit_ad_tracking tells the server which case applies.
        if (advertisingId != null) {
            if (!limitAdTracking) {
                newUrlBuilder.setQueryParameter("advertising_id", advertisingId!!)
            } else {
                newUrlBuilder.setQueryParameter("advertising_id", UUID(0, 0).toString())
            }
            newUrlBuilder.setQueryParameter("limit_ad_tracking", limitAdTracking.toString())
        }
        val updatedUrl = newUrlBuilder.build()

        // Set the user-agent.
        val updatedRequest = chain.request().newBuilder().url(updatedUrl)
        // The User-Agent header is replaced only when StringUtils yields a default agent string;
        // otherwise the request keeps its existing User-Agent.
        val defaultUserAgentString = StringUtils.getUserAgentInfo(app.appContext).first
        if (defaultUserAgentString != null) {
            val ua = formatFlipboardAndroidUserAgent(defaultUserAgentString)
            updatedRequest.header("User-Agent", ua)
        }
        chain.proceed(updatedRequest.build())
    }
    private val briefingClient: FlintApi
        get() = _briefingClient.value
    /**
     * Copies the shared client and appends the three interceptors after any it already has. OkHttp
     * runs application interceptors in the order added, so briefingHeaderInterceptor sees the
     * common parameters already set.
     */
    private val _briefingClient = lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(commonHeaderInterceptor)
        interceptors.add(briefingHeaderInterceptor)
        interceptors.add(trackingInterceptor)
        createRetrofitBuilder(builder.build())
            .build().create(FlintApi::class.java)
    }
    private val flipboardClient: FlintApi
        get() = _flipboardClient.value
    /**
     * Same chain as briefingClient, but with flipboardHeaderInterceptor, which sets user_id and
     * ver from the current user and flapClient.
     */
    private val _flipboardClient = lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(commonHeaderInterceptor)
        interceptors.add(flipboardHeaderInterceptor)
        interceptors.add(trackingInterceptor)
        createRetrofitBuilder(builder.build())
            .build().create(FlintApi::class.java)
    }
    private var userIdProvider: (() -> String?)? = null
    private var appVersionProvider: (() -> String?)? = null
    private val adApiClient: FlintApi
        get() = _adApiClient.value
    /**
     * Gets none of the ad interceptors, so its requests carry no device, advertising-id or user
     * parameters. It also passes a fixed base URL instead of the debug-overridable one.
     */
    private val _adApiClient = lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        createRetrofitBuilder(builder.build(), "https://adapi.newsapp.example/")
            .build().create(FlintApi::class.java)
    }

    /**
     * If valueOverride is set and returns an observable for this value, that observable is
     * returned and nothing is posted; otherwise the click is posted with the current experiment
     * list.
     */
    @JvmStatic
    fun logAdClick(value: String, jumpRange: Long, fromBriefing: Boolean): Observable<FlintObject> {
        val valueOverride = valueOverride
        if (valueOverride != null) {
            valueOverride(value)?.let { return it }
        }
        return getClient(fromBriefing).postClick(value, jumpRange, ExperimentsManager.getExperimentList())
    }

    /**
     * eventOverride gets (value, event) first; only a null result, or no override, lets the
     * impression be posted.
     */
    @JvmStatic
    fun logAdImpression(
        value: String,
        event: String,
        jumpRange: Long,
        fromBriefing: Boolean,
        formatString: String?
    ): Observable<FlintObject> {
        val eventOverride = eventOverride
        if (eventOverride != null) {
            eventOverride(value, event)?.let { return it }
        }
        return getClient(fromBriefing).postImpression(
            value,
            event,
            jumpRange,
            formatString,
            ExperimentsManager.getExperimentList()
        )
    }

    /**
     * Has no override hook; the nullable position arguments are passed through to postMetric as
     * given.
     */
    @JvmStatic
    fun logAdMetric(
        metric: String,
        startTimeMillis: Long,
        firstVisibileHComp: Long,
        firstCompletelyVisibleHComp: Int?,
        lastVisibileHComp: Int?,
        lastCompletelyVisibleHComp: Int?,
        fromBriefing: Boolean
    ): Observable<FlintObject> {
        return getClient(fromBriefing).postMetric(
            metric,
            startTimeMillis,
            firstVisibileHComp,
            firstCompletelyVisibleHComp,
            lastVisibileHComp,
            lastCompletelyVisibleHComp,
            ExperimentsManager.getExperimentList()
        )
    }

    @JvmStatic
    @JvmOverloads
    fun fetchSectionAds(
        sectionId: String,
        adsCount: Int,
        formatString: String?,
        segmentsString: String?,
        segmentsVersion: Long?,
        refreshCount: Int?,
        adRequestName: String?,
        useIAB: Boolean?,
        fromBriefing: Boolean,
        useBrandSafetyKeywords: Boolean,
        extraParams: Map<String, Any>?,
        includeIFA: Boolean = true,
        droppedRequestReason: String? = null,
        sourceTag: String? = null
    ): Observable<FlintObject> {
        val adOverride = DebugOverrides.getAdOverride()
        // Debug ad ids rotate round-robin: with override "a,b,c" and overrideIndex 4, 4 % 3 = 1
        // picks "b" and the index becomes 5. The index advances even when noArgOverride later
        // returns early.
        val overrideId: String? =
            if (adOverride != null) {
                val overrideList = adOverride.split(",")
                val id = overrideList[overrideIndex % overrideList.size]
                val log = AdManager.log
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag() else FlipLogger.tag() + ": " + log.name,
                        "ad override: $id"
                    )
                }
                ++overrideIndex
                id
            } else {
                null
            }

        val orderOverride = DebugOverrides.getOrderOverride()

        // Only a signed-out user with includeIFA true sends a null incentiviseUser; every other
        // case sends "never".
        val incentiviseUser = if (VideoSourceManager.isSignedOut && includeIFA) null else "never"

        val brandSafetyKeywords = FlipboardManager.instance.networkManager.brandSafetyKeywords

        val ccpaConsent = ConsentHelper.ccpaConsent
        val gdprConsent = ConsentHelper.gdprConsent

        // Both values are null when LocationHelper has no last location.
        val userLatitude = LocationHelper.lastLocation?.latitude
        val userLongitude = LocationHelper.lastLocation?.longitude

        // The event override is only notified here; its result is not used.
        eventOverride?.let {
            if (formatString != null && segmentsString != null && segmentsVersion != null) {
                it.invoke(formatString, segmentsString)
            }
        }

        // A non-null result from noArgOverride replaces the query; a null result falls through to
        // the network.
        val override = noArgOverride
        if (override != null) {
            override()?.let { return it }
        }
        if (sourceTag != null && AdManager.log.isEnabled) {
            Log.d(FlipLogger.tag() + ": " + AdManager.log.name, "ad query for $sectionId from $sourceTag")
        }
        // extraParams is flattened into one query string by AdHelper's toQueryString extension,
        // and each emitted response is handed to FlintAdLogger.
        return getClient(fromBriefing)
            .postQuery(
                sectionId,
                adsCount,
                overrideId,
                orderOverride,
                formatString,
                segmentsString,
                segmentsVersion,
                refreshCount,
                brandSafetyKeywords,
                adRequestName,
                useIAB,
                incentiviseUser,
                ExperimentsManager.getExperimentList(),
                useBrandSafetyKeywords,
                ccpaConsent,
                droppedRequestReason,
                gdprConsent,
                extraParams?.let { with(AdHelper) { it.toQueryString() } },
                userLatitude,
                userLongitude,
                InMobiUnifiedIds.instance.unifiedIdsStringForFlint2
            )
            .doOnNext(FlintAdLogger)
    }

    /**
     * Index into the comma-separated ad override list; it increases by one on each fetchSectionAds
     * call made while an override is set.
     */
    private var overrideIndex = 0

    /**
     * When baseUrl is null, DebugOverrides supplies it. Retrofit rejects a base URL without a
     * trailing slash, so one is added: "x/api" becomes "x/api/", while "x/api/" is kept.
     */
    private fun createRetrofitBuilder(httpClient: OkHttpClient, baseUrl: String? = null): Retrofit.Builder {
        return Retrofit.Builder()
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .client(httpClient)
            .apply {
                val baseUrlLocal = baseUrl ?: DebugOverrides.getBaseUrl()
                val validBaseUrl =
                    if (!baseUrlLocal.endsWith("/")) {
                        "$baseUrlLocal/"
                    } else {
                        baseUrlLocal
                    }

                baseUrl(validBaseUrl)
            }
            .addConverterFactory(GsonConverterFactory.create(JsonUtil.gson()))
    }

    /**
     * fromBriefing picks the client, and with it which user and version parameters the request
     * carries.
     */
    private fun getClient(fromBriefing: Boolean): FlintApi = if (fromBriefing) briefingClient else flipboardClient

    /**
     * gateway defaults to 0; the request goes through adApiClient, so no ad interceptor touches
     * it.
     */
    @JvmStatic
    fun loadPromotedStoryboard(
        id: CharSequence,
        channelId: CharSequence?,
        filter: CharSequence?,
        lang: CharSequence?,
        gateway: Int = 0
    ): Observable<FeedItemStream> {
        return adApiClient.fetchAdContent(id, channelId, filter, lang, gateway)
    }

    /** A promoted collection: the promoted stream of the collection's id, on the default gateway. */
    @JvmStatic
    fun loadPromotedCollection(
        id: CharSequence,
        channelId: CharSequence?,
        filter: CharSequence?,
        lang: CharSequence?,
    ): Observable<FeedItemStream> = loadPromotedStoryboard(id, channelId, filter, lang)

    /**
     * A copy of the shared client with a private 10 MiB (10,485,760 byte) disk cache in the
     * brand-safety-cache app directory, built once on first use.
     */
    private val _brandSafetyClient =
        lazy {
            val context = FlipboardManager.instance.appContext

            FlipboardManager.instance
                .networkManager
                .httpClient
                .newBuilder()
                .cache(Cache(context.getDir("brand-safety-cache", 0), 10L * 1024 * 1024))
                .build()
        }

    private val brandSafetyClient
        get() = _brandSafetyClient.value

    /**
     * BriefingHeaderInterceptor reads these providers on each briefing request; when a provider is
     * null or returns null, its parameter is omitted.
     */
    fun getAppVersionProvider(): (() -> String?)? = appVersionProvider

    fun getUserIdProvider(): (() -> String?)? = userIdProvider

    /**
     * The Call is created as soon as this method runs, but it only executes inside
     * BrandSafetyKeysParser, during the map step after subscription.
     */
    fun brandSafetyKeysForAd(url: String): Observable<BrandSafetyKeys> {
        // A cached response up to 30 days past its expiry is used without going to the network.
        val cacheControl = CacheControl.Builder().maxStale(30, TimeUnit.DAYS).build()
        return RxUtils.schedule(
            Observable.just(
                brandSafetyClient
                    .newCall(
                        Request.Builder()
                            .cacheControl(cacheControl)
                            .url(url)
                            .build()
                    )
            )
        ).map(BrandSafetyKeysParser())
    }

    /**
     * Receives (value, event) from logAdImpression and (formatString, segmentsString) from
     * fetchSectionAds, where its result is ignored.
     */
    private var eventOverride: ((flintTag: String, flapPlacementId: String) -> Observable<FlintObject>?)? =
        null
    private var noArgOverride: (() -> Observable<FlintObject>?)? = null
    private var valueOverride: ((trackingParams: String) -> Observable<FlintObject>?)? = null
}
