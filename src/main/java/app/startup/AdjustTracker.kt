/*
 * Sets up Adjust attribution tracking and keeps its tracker token, campaign and ad group in global
 * shared preferences. initialize is the entry point: it starts the SDK in the production
 * environment and routes deep-link and attribution callbacks into handleDeeplink and
 * onAttributionChanged. It then adds the current user's uid as a session parameter and registers
 * lifecycle callbacks that forward each activity's resume and pause to Adjust. handleDeeplink tags
 * the link with the stored token, logs a usage event and fills DeepLinkAttribution from the link's
 * query parameters.
 */
package app.startup

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import app.startup.OnboardingPrefs
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import util.stringPreference

object AdjustTracker {
    /**
     * Each of these three properties is delegated to the global shared preferences under the key
     * shown, so reads and writes go straight to that store.
     */
    var token by SettingsPrefs.getGlobalSharedPrefs().stringPreference("adjust_token")
    var adCampaign by SettingsPrefs.getGlobalSharedPrefs().stringPreference("adjust_ad_campaign")
    var adGroup by SettingsPrefs.getGlobalSharedPrefs().stringPreference("adjust_ad_group")

    @JvmStatic
    fun initialize(application: Application, appToken: String) {
        val adjustConfig = AdjustConfig(application, appToken, "production")
        // The listener's result is whatever handleDeeplink returns, and here that is always false.
        adjustConfig.setOnDeeplinkResponseListener { deepLink -> handleDeeplink(false, deepLink) }
        adjustConfig.setOnAttributionChangedListener { attribution -> onAttributionChanged(attribution) }
        Adjust.onCreate(adjustConfig)

        // The uid is attached after Adjust.onCreate has run with the config above.
        val uid = FlipboardManager.instance.currentUser.uid
        addUidSessionParam(uid)

        application.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    /**
     * Returns flipped unchanged on every path, so the result is decided entirely by the caller.
     */
    private fun handleDeeplink(flipped: Boolean, uri: Uri): Boolean {
        var deeplinkUri = uri

        // add the adjust token to the deep link's query string
        if (token != null) {
            // With a stored token, the link gains adjust_t=token.
            deeplinkUri = deeplinkUri.buildUpon()
                    .appendQueryParameter("adjust_t", token)
                    .build()
        } else {
            // not tracking an ad token yet, try to get the attribution tracker token
            val trackerToken = Adjust.getAttribution().trackerToken
            // With no stored token, the current attribution's tracker token is saved and then
            // appended, so later links reuse it.
            if (trackerToken != null) {
                token = trackerToken
                deeplinkUri = deeplinkUri.buildUpon()
                        .appendQueryParameter("adjust_t", token)
                        .build()
            }
        }

        // These parameters are read from the possibly extended URI, so the logged URL includes
        // adjust_t when a token was found.
        val from = deeplinkUri.getQueryParameter("from")
        val sectionId = deeplinkUri.getQueryParameter("section_id")
        val referUrl = deeplinkUri.getQueryParameter("refer_url")

        // The method field is new_user when OnboardingPrefs.isOnboardingStartState is false and
        // existing_user otherwise.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                .set(UsageEvent.CommonEventData.url, deeplinkUri.toString())
                .set(UsageEvent.CommonEventData.method, if (!OnboardingPrefs.isOnboardingStartState)
                    UsageEvent.MethodEventData.new_user
                else
                    UsageEvent.MethodEventData.existing_user)
                .apply {
                    if (from != null) {
                        set(UsageEvent.CommonEventData.nav_from, from)
                    }
                    if (sectionId != null) {
                        set(UsageEvent.CommonEventData.section_id, sectionId)
                    }
                    if (referUrl != null) {
                        set(UsageEvent.CommonEventData.refer_url, referUrl)
                    }
                }
                .submit()

        with(DeepLinkAttribution) {
            this.from = from
            // A link with from=home and no section_id gets the section "flipboard/coverstories";
            // any other link without section_id leaves it null.
            this.sectionId = sectionId ?: if (from == "home") "flipboard/coverstories" else null
            this.url = deeplinkUri.toString()
            this.referUrl = referUrl
        }

        val promotionId = deeplinkUri.getQueryParameter("promotion_id")
        // The promotion id is stored in the no-backup preferences only when from is "promotion"
        // and promotion_id is present.
        if (from == "promotion" && promotionId != null) {
            SettingsPrefs.getGlobalNoBackupSharedPrefs().edit()
                    .putString("install_promotion_id", promotionId)
                    .apply()
        }

        return flipped
    }

    /**
     * Every attribution change overwrites all three stored values, including with null when a
     * field is absent.
     */
    private fun onAttributionChanged(attribution: AdjustAttribution) {
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }

    fun addUdidSessionParam(udid: String) {
        Adjust.addSessionCallbackParameter("unique_id", udid)
    }

    fun addUidSessionParam(uid: String) {
        Adjust.addSessionCallbackParameter("uid", uid)
    }

    /**
     * Only resume and pause are forwarded to Adjust; the other callbacks do nothing.
     */
    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        }
    }
}
