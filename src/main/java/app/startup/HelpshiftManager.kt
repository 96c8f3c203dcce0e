/*
 * Wraps the Helpshift SDK. initialize installs it with the app ID, domain and display config, and
 * fetches a push token only until one has been registered. Each screen-opening entry point first
 * syncs the user's identity, then passes metadata built fresh from device and app state. A boolean
 * in global prefs records push registration across launches, and handlePushData filters incoming
 * pushes by origin.
 */
package app.startup

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import dk.StringUtils
import flipboard.service.ContentGuideSettings
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import java.util.Locale
import com.helpshift.Helpshift
import ni.R

object HelpshiftManager {
    /**
     * Defaults to false. Only registerPushToken sets it, and nothing here clears it.
     */
    private val isFcmKeyRegistered: Boolean
        get() = SettingsPrefs.getGlobalSharedPrefs().getBoolean("helpshift_x_fcm_key_registered", false)

    private fun setFcmKeyRegistered(registered: Boolean) {
        val sharedPrefs = SettingsPrefs.getGlobalSharedPrefs()
        val editor = sharedPrefs.edit()
        editor.putBoolean("helpshift_x_fcm_key_registered", registered)
        editor.apply()
    }

    /**
     * A logged-out user is logged out of the SDK. Otherwise login uses the uid, with email and
     * name taken from the named account, both null when that account is missing.
     */
    private fun syncUserIdentity() {
        val user = FlipboardManager.instance.currentUser
        if (user.isLoggedOut) {
            Helpshift.logout()
        } else {
            val account = user.findAccount("flipboard")
            Helpshift.login(mapOf("userId" to user.uid, "userEmail" to account?.email, "userName" to account?.name))
        }
    }

    /**
     * Builds two keys. "tags" is an array holding "bundled" for bundled installs and the full
     * locale string (for example zh_CN) when the language is Chinese. "customIssueFields" maps
     * each field to a single-line type and value; display_info reads, for example, "1080x1920,
     * densityScale=3.0".
     */
    private fun buildCustomIssueFields(context: Context): Map<String, Any?> {
        val customIssueFields = mutableMapOf<String, Any>()
        val locale = Locale.getDefault()

        customIssueFields += "tags" to mutableListOf<String>().apply {
            if (StringUtils.isBundledInstall(context)) {
                add("bundled")
            }
            if (Locale.CHINESE.language == locale.language) {
                add(locale.toString())
            }
        }.toTypedArray()

        customIssueFields += "customIssueFields" to mapOf<String, Any?>(
                "udid" to mapOf("type" to "singleline", "value" to FlipboardManager.instance.udid),
                "tuuid" to mapOf("type" to "singleline", "value" to FlipboardManager.instance.tuuid),
                "ui_style" to mapOf("type" to "singleline", "value" to FlipboardManager.instance.getTocOrHome().name),
                "display_info" to mapOf("type" to "singleline", "value" to StringUtils.displayMetrics.let { metrics ->
                    "${metrics.widthPixels}x${metrics.heightPixels}, densityScale=${metrics.density}"
                }),
                "font_scale" to mapOf("type" to "singleline", "value" to StringUtils.displayMetrics.scaledDensity.toString()),
                "content_guide_edition" to mapOf("type" to "singleline", "value" to ContentGuideSettings.contentGuideLocale)
        )
        return customIssueFields
    }

    @JvmStatic
    fun openChat(activity: Activity, navFrom: String) {
        // The usage event records where the chat was opened from and is submitted before the SDK
        // screen opens.
        val event = UsageEvent.create(UsageEvent.EventAction.open_helpshift_chat, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
        syncUserIdentity()
        Helpshift.showConversation(activity, buildCustomIssueFields(activity))
    }

    @JvmStatic
    fun openConversations(activity: Activity) {
        syncUserIdentity()
        Helpshift.showFaqs(activity, buildCustomIssueFields(activity))
    }

    fun initialize(app: Application) {
        // Every build gets the notification icon; non-tablets are also locked to portrait.
        val config = mutableMapOf<String, Any>().also {
            it["notificationIcon"] = R.drawable.quantum_ic_stat_f
            if (FlipboardManager.instance.isNotTablet()) {
                it["screenOrientation"] = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        Helpshift.install(app,
                if (FlipboardManager.instance.isBriefingPlus) "YOUR_HELPSHIFT_APP_ID_1" else "YOUR_HELPSHIFT_APP_ID_2",
                "support.helpshift.example",
                config)

        // A null token leaves the flag false, so the next initialize tries again.
        if (!isFcmKeyRegistered) {
            // enable push notifications
            PushTokenFetcher.fetchToken { token ->
                if (token != null) {
                    registerPushToken(token)
                }
            }
        }
    }

    /**
     * Returns true if this was a helpshift push (and handled).
     * Returns false if not helpshift (not handled).
     */
    fun handlePushData(data: Map<String, String>): Boolean {
        // Only pushes whose origin is "helpshift" are consumed; for any other push, false tells
        // the caller to handle it elsewhere.
        if ("helpshift" == data["origin"]) {
            Helpshift.handlePush(data)
            return true
        }
        return false
    }


    fun registerPushToken(token: String) {
        // The flag is set before the token goes to the SDK, so later initialize calls skip the
        // fetch.
        setFcmKeyRegistered(true)
        Helpshift.registerPushToken(token)
    }

    fun openPublishChat(activity: Activity, publishId: String) {
        // publishId is passed as the FAQ section to open.
        syncUserIdentity()
        Helpshift.showFaqSection(activity, publishId, buildCustomIssueFields(activity))
    }
}
