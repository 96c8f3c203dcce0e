/*
 * Builds the IMA preroll video ad tag from the configured template URL and creates the ExoPlayer
 * IMA ads loader that plays it. `buildPrerollUri` merges four sources into the `cust_params` query
 * value: the template's existing `cust_params`, item and section targeting, VAST pricing data and
 * the output of `AdHelper.buildAdParams`. Later writes to a key replace earlier ones. After that
 * it applies optional overrides and the CCPA/GDPR consent parameters, then converts the OkHttp URL
 * into an Android `Uri`. `createAdsLoader` is independent of the tag building and only wires the
 * caller's event and error listeners into a loader that uses the device language.
 */
package flipboard.util

import android.content.Context
import android.net.Uri
import android.util.Log

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory

import util.HtmlUtils

import flipboard.consent.ConsentHelper
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.AdOverrideSettings
import flipboard.service.ConfigProvider
import flipboard.service.Section

import helpers.findDfpAdUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import com.google.android.exoplayer2.ext.ima.ImaAdsLoader

import java.util.Locale

/**
 * Helper for building IMA preroll ad tags and ads loaders.
 */
object ImaAdHelper {
    private val logger: FlipLogger = FlipLogger.getLogger("ima_video_helper")

    /**
     * @return a human friendly bucket name to describe the given [duration].
     */
    @Suppress("MagicNumber")
    private fun durationBucket(duration: Long): String {
        // Ranges are inclusive except the last one, so 1200 and anything above it, as well as
        // negative values, fall into "lf"; for example, 200 gives "m".
        return when (duration) {
            in 0L..60L -> "xs"
            in 61L..180L -> "s"
            in 181L..420L -> "m"
            in 421L..720L -> "l"
            in 721L until 1200L -> "xl"
            else -> "lf"
        }
    }

    /**
     * Constructs the video ad tag based on [AdHelper.buildAdParams].
     */
    fun buildPrerollUri(section: Section, feedItem: FeedItem, ad: Ad?, additionalTargeting: BrandSafetyTargetingKeys?): Uri? {
        // The main logger logs under the bare tag, while any other logger appends its name, so
        // these messages appear under the tag plus ": ima_video_helper".
        if (logger.isEnabled) {
            Log.d(
                if (logger === FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                "Preroll video tag [before]: ${ConfigProvider.getConfig().prerollVideoAdTag}"
            )
        }
        // Without a configured template, or with one OkHttp cannot parse as an HTTP(S) URL, no ad
        // tag is built at all and callers get null.
        val uri = ConfigProvider.getConfig().prerollVideoAdTag?.toHttpUrlOrNull() ?: return null

        val uriBuilder = uri.newBuilder()

        // Insertion-ordered map so the cust_params keep a stable order.
        // Keys parsed or set here may be overwritten by the ad params below.
        val params = mutableMapOf<String, String>().apply {
            // Parse existing params if present
            HtmlUtils.decode(uri.queryParameter("cust_params"))?.let { decoded ->
                decoded.split("&").forEach {
                    // grab the keys and values of params strings
                    if (it.isEmpty()) return@forEach
                    // A pair without "=" keeps its key with an empty value, so "a=1&b" yields
                    // a="1" and b="".
                    val parts = it.split("=")
                    this[parts[0]] = parts.getOrElse(1) { "" }
                }
            }
            // include the partner id if available
            feedItem.partnerID?.let { partnerId ->
                put("publisher_id", partnerId)
            }
            // For example, a duration of 200 is sent as video_duration=m.
            put("video_duration", durationBucket(feedItem.duration))
            put("section_id", section.remoteId)
            put("topics", feedItem.relatedTopicTags.joinToString(","))
            // Pricing keys are only sent for VAST ads, and a locally configured FLCPM override
            // wins over the ad's own value.
            if (ad?.isVast == true) {
                val flCpm = AdOverrideSettings.getFlcpmOverride() ?: ad.flcpm
                flCpm?.let { put("FLCPM", it) }
                ad.item?.vastCDNKey?.let { put("vastCDNKey", it) }
            }
        }
        // The map keeps insertion order, so a key returned here that was already set above gets
        // its value replaced but keeps its original position in `cust_params`.
        val adParams = AdHelper.buildAdParams(
            section.hasSpecialHeader(),
            FlipboardManager.instance.isDoNotTrackEnabled(),
            0,
            true,
            section.meta.adHints?.findDfpAdUnit(),
            additionalTargeting,
            ad
        )
        for (param in adParams) {
            val key = param.key
            val value = param.value
            // A collection such as listOf("a", "b") becomes "a,b"; every other value goes through
            // `toString()`.
            if (value is Collection<*>) {
                // format instead as comma-separated value strings
                params[key] = value.joinToString(",")
            } else {
                params[key] = value.toString()
            }
        }
        // This replaces any existing `cust_params` with the merged set, e.g.
        // "section_id=42&topics=x,y", and the builder percent-encodes it as a single query value.
        uriBuilder.setQueryParameter("cust_params", params.entries.joinToString("&") {
            "${it.key}=${it.value}"
        })

        // Only the literal placeholder value is replaced; when the item has no source URL, the
        // parameter is simply set back to the placeholder.
        if (uri.queryParameter("description_url") == "[placeholder]") {
            uriBuilder.setQueryParameter("description_url", feedItem.sourceURL ?: uri.queryParameter("description_url"))
        }

        // A configured override replaces the ad unit path of the tag.
        AdOverrideSettings.getPrerollAdOverride()?.let { uriBuilder.setQueryParameter("iu", it) }

        ConsentHelper.run {
            this.ccpaConsent?.let {
                uriBuilder.setQueryParameter("us_privacy", it)
            }
            if (this.gdprConsent == null) {
                // no consent string: request non-personalized ads
                uriBuilder.setQueryParameter("npa", "1")
            }
        }

        val adTag = uriBuilder.toString()
        if (logger.isEnabled) {
            Log.d(
                if (logger === FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                "Preroll video tag [after] : $adTag"
            )
        }
        return Uri.parse(adTag)
    }

    fun createAdsLoader(context: Context, adEventListener: AdEvent.AdEventListener, adErrorListener: AdErrorEvent.AdErrorListener): ImaAdsLoader {
        val sdkFactory = ImaSdkFactory.getInstance()
        val settings = sdkFactory.createImaSdkSettings()

        // Uses the device's default locale language for the IMA SDK settings.
        settings.language = Locale.getDefault().language

        // The returned loader reports ad lifecycle events and ad errors to the two listeners given
        // by the caller.
        val builder = ImaAdsLoader.Builder(context)
        builder.setImaSdkSettings(settings)
        builder.setAdEventListener(adEventListener)
        builder.setAdErrorListener(adErrorListener)

        return builder.build()
    }
}
