/*
 * Runs install-attribution and rate-prompt jobs in the app against a local FlapServer fixture. One
 * test fakes a Play Store install-referrer service whose answer carries a shortened section link,
 * reads the referrer, and checks the stored redirect, campaign and briefing flag before a launch
 * opens that section. The other serves a config with a rating URL, signs a user in, back-dates the
 * crash, rate-time and launch-count preferences, then checks that a home launch sets the pending
 * rate flag and that a stored yes answer stops it.
 */
package jobs

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import app.startup.UserEngagement
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import okhttp3.RequestBody.Companion.toRequestBody
import flipboard.service.InstallReferrerHelper
import flipboard.service.SettingsPrefs
import network.FlapServerFixture
import network.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import start.AppStart

@RunWith(RobolectricTestRunner::class)
class AttributionJobsTest {
    /**
     * Each test gets its own fixture, which stop() shuts down after the test.
     */
    private val fixture = FlapServerFixture()
    /**
     * Read on each use, so it follows the running test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /** A Play Store on the device whose install-referrer service answers [referrer] (install begun now). */
    private fun playStoreAnswering(referrer: String) {
        // The package, service entry and intent filter registered below let a bind to this
        // component resolve on the shadow package manager.
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.android.vending"; @Suppress("DEPRECATION") run { versionCode = 80837300 } })
        pm.addServiceIfNotPresent(component)
        pm.addIntentFilterForService(component, android.content.IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        val binder = object : IGetInstallReferrerService.Stub() {
            // Every request gets the same answer: the given referrer and the current time in
            // seconds as the install start.
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("install_begin_timestamp_seconds", System.currentTimeMillis() / 1000)
            }
        }
        // Hands the fake binder to any bind with this action and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component), component, binder)
    }

    /** N7: the install referrer's flipit short link is lengthened on the server and stored for LaunchActivity, whose first launch opens the section it stands for; its campaign is kept. */
    @Test
    @Config(instrumentedPackages = ["jobs.referrer"]) // its own sandbox: SettingsPrefs, where the referral is stored, keeps the first application's prefs
    fun installReferrerLinkIsLengthenedAndStored() {
        AppStart.pointAtServer(fixture)
        // The short link is URL-encoded into the flipit parameter so its own characters do not
        // break the referrer's query string.
        val short = fixture.post("/v1/social/shortenSection/0", mapOf("sectionid" to "flipboard/topic%2Fscience"))["result"].asString
        playStoreAnswering("utm_source=briefing&utm_campaign=spring&flipit=" + java.net.URLEncoder.encode(short, "UTF-8"))

        InstallReferrerHelper.readInstallReferrer(app)
        val prefs = SettingsPrefs.getGlobalSharedPrefs()
        // Reading and lengthening run asynchronously, so the main looper is idled until the
        // redirect key appears.
        idleMainUntil { prefs.contains("key_playstore_flipit_redirect") }
        val stored = prefs.getString("key_playstore_flipit_redirect", null)!!
        // The lengthened link must still carry the escaped section id.
        assertTrue(stored, stored.contains("flipboard/topic%2Fscience"))
        assertEquals("spring", prefs.getString("campaign", null))
        assertTrue(prefs.getBoolean("from_briefing", false))
        assertTrue(SettingsPrefs.getGlobalNoBackupSharedPrefs().getBoolean("pref_install_referrer_is_read", false))

        // One hop from launch: the last activity started should be the linked section.
        val opened = AppStart.launch(hops = 1).last()
        assertEquals(SectionActivity::class.java, opened.javaClass)
        assertEquals("flipboard/topic%2Fscience", opened.intent.getStringExtra("extra_section_id"))
    }

    /** N8: a happy user's home resume, once the rate interval and launches have passed, flags the rate-me prompt; a user who said yes is not asked. */
    @Test
    fun homeResumeFlagsTheRatePromptForAHappyUser() {
        AppStart.pointAtServer(fixture)
        // Replaces the served config with one holding a rating URL; forceRefresh below fetches it
        // while the shadow network reports internet.
        fixture.call(okhttp3.Request.Builder().url(fixture.server.baseUrl() + "/test/static/config.json")
            .post("""{"appRatingURL":"market://details?id=flipboard.app"}""".toRequestBody()).build())
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)  // the device is online
        FlipboardManager.instance.getRemoteCache("config.json").forceRefresh()
        idleMainUntil { ConfigManager.config.appRatingURL != null }
        assertEquals("market://details?id=flipboard.app", ConfigManager.config.appRatingURL)
        fixture.signUp("happy@example.com", "Happy")
        check(AppStart.signIn("happy@example.com", "pw123456"))

        // Worked values: last crash 4 days ago, last rate time 8 days ago, and the rate launch
        // count 10 behind the current one.
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        FlipboardManager.instance.preferences.edit().putLong("happy_user_key_last_crash", now - 4 * day)
            .putLong("rate_time", now - 8 * day).putInt("rate_launch", FlipboardManager.instance.getLaunchCount() - 10).commit()
        repeat(10) { UserEngagement.incrementDetailViews() }
        repeat(2) { AppStart.launch() }  // two launches before the third below: the three this week the happy-user check asks for
        // Clears any flag those launches raised, so the assert below sees only the third launch's.
        UserEngagement.consumePendingFlag()

        assertEquals(HomeCarouselActivity::class.java, AppStart.launch().last().javaClass)
        assertTrue(UserEngagement.consumePendingFlag())

        // A stored yes answer must keep the next launch from flagging again.
        FlipboardManager.instance.preferences.edit().putString("rate_state", "yes").commit()
        AppStart.launch()
        assertFalse(UserEngagement.consumePendingFlag())
    }
}


