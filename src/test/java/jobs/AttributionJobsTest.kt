package jobs

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import flipboard.service.FlipboardManager
import flipboard.service.InstallReferrerHelper
import flipboard.service.SettingsPrefs
import network.FlapServerFixture
import network.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.AppStart

@RunWith(RobolectricTestRunner::class)
class AttributionJobsTest {
    private val fixture = FlapServerFixture()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /** A Play Store on the device whose install-referrer service answers [referrer] (install begun now). */
    private fun playStoreAnswering(referrer: String) {
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.android.vending"; @Suppress("DEPRECATION") run { versionCode = 80837300 } })
        pm.addServiceIfNotPresent(component)
        pm.addIntentFilterForService(component, android.content.IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        val binder = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("install_begin_timestamp_seconds", System.currentTimeMillis() / 1000)
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component), component, binder)
    }

    /** N7: the install referrer's flipit short link is lengthened on the server and stored for LaunchActivity; its campaign is kept. */
    @Test
    fun n7_installReferrerLinkIsLengthenedAndStored() {
        AppStart.pointAtServer(fixture)
        val short = fixture.post("/v1/social/shortenURL/0", mapOf("url" to "https://example.com/story"))["result"].asString
        playStoreAnswering("utm_source=briefing&utm_campaign=spring&flipit=" + java.net.URLEncoder.encode(short, "UTF-8"))

        InstallReferrerHelper.readInstallReferrer(app)
        val prefs = SettingsPrefs.getGlobalSharedPrefs()
        idleMainUntil { prefs.contains("key_playstore_flipit_redirect") }
        val stored = prefs.getString("key_playstore_flipit_redirect", null)!!
        assertTrue(stored, stored.contains("https://example.com/story"))
        assertEquals("spring", prefs.getString("campaign", null))
        assertTrue(prefs.getBoolean("from_briefing", false))
        assertTrue(SettingsPrefs.getGlobalNoBackupSharedPrefs().getBoolean("pref_install_referrer_is_read", false))
    }
}
