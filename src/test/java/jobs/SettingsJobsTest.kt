package jobs

import android.content.Context
import android.content.DialogInterface
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.settings.InternalToolsFragment
import app.settings.SettingsFragment
import app.settings.DebugFlagsFragment
import flipboard.util.FlipLogger
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlapBaseUrlOverrides
import flipboard.service.DebugOverrides
import app.settings.AdSettingsFragment
import app.startup.HelpshiftManager
import flipboard.consent.ConsentHelper
import flipboard.service.AdRequests
import flipboard.activities.AboutActivity
import flipboard.activities.DebugLayoutActivity
import flipboard.jira.ReportIssueActivity
import app.inject.LocaleOverride
import flipboard.service.ConfigManager
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LicensesFragment
import android.view.View
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.service.UserSession
import network.FlapServerFixture
import network.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import start.AppStart

/** Jobs P1-P7 and W1-W2 (settings screens, overrides, tools, hosts, web/ad API) in the real FlipboardApplication. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val fixture = FlapServerFixture()

    @After
    fun stop() = fixture.stop()

    private val settingsPrefs get() =
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    /** Opens FLPreferenceActivity and answers the fragment it shows (after replacing it with [fragment] when given). */
    private fun openSettings(fragment: Fragment? = null): Fragment {
        val activity = Robolectric.buildActivity(FLPreferenceActivity::class.java).setup().get()
        if (fragment != null) {
            activity.supportFragmentManager.beginTransaction().replace(res.R.id.fragmentContainer, fragment).commitNow()
        }
        idleMainUntil(500) { false }
        return activity.supportFragmentManager.findFragmentById(res.R.id.fragmentContainer)!!
    }

    /** Signs a new user in whose state the server holds (two sections pushed), as a synced account has. */
    private fun signInWithState() {
        val manager = FlipboardManager.instance
        manager.switchUser(UserSession(fixture.signUp("sue@example.com", "Sue")))
        for (topic in listOf("science", "art")) {
            manager.currentUser.addSection(Section("flipboard/topic%2F$topic", null, topic, "flipboard", null, false), true, true, "test", null, null)
        }
        manager.currentUser.pushPendingState()
        idleMainUntil { manager.currentUser.hasState() }
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * P1: the settings screen opens on SettingsFragment and ticking its Fullscreen checkbox stores the setting; a mode picked
     * in Reduce data usage shows at once as that row's summary.
     */
    @Test
    fun settingsScreenStoresAPreference() {
        AppStart.pointAtServer(fixture)
        signInWithState()
        val fragment = openSettings() as SettingsFragment
        val fullscreen = fragment.findPreference<CheckBoxPreference>("fullscreen")!!
        assertFalse(settingsPrefs.getBoolean("fullscreen", false))

        fullscreen.performClick()

        assertTrue(fullscreen.isChecked)
        assertTrue(settingsPrefs.getBoolean("fullscreen", false))

        val dataUse = fragment.findPreference<Preference>("pref_key_reduce_data_usage")!!
        assertEquals("On", dataUse.summary)
        dataUse.performClick()
        idleMainUntil(500) { false }
        val modes = fragment.parentFragmentManager.findFragmentById(res.R.id.fragmentContainer) as PreferenceFragmentCompat
        modes.preferenceScreen.findByTitle("Off")!!.performClick()
        assertEquals("Off", dataUse.summary)
    }

    /** P1: Settings opens for a signed-out user, offering Log in and Sign up, and for a new account whose state the server doesn't hold yet. */
    @Test
    fun settingsOpensSignedOutAndForANewAccount() {
        AppStart.pointAtServer(fixture)
        assertTrue(FlipboardManager.instance.currentUser.isAnonymous())
        val signedOut = (openSettings() as SettingsFragment).preferenceScreen
        assertEquals("Log in", signedOut.findByTitle("Log in")?.title)
        assertEquals("Sign up", signedOut.findByTitle("Sign up")?.title)

        FlipboardManager.instance.switchUser(UserSession(fixture.signUp("newt@example.com", "Newt")))
        val signedIn = (openSettings() as SettingsFragment).preferenceScreen
        assertEquals("None", signedIn.findByTitle("Muted authors")?.summary)
    }

    /** P3: Settings' Debug Logs entry opens the list of the app's loggers; ticking one turns that logger on. */
    @Test
    fun settingsDebugLogsListsTheLoggers() {
        AppStart.pointAtServer(fixture)
        signInWithState()
        val settings = openSettings() as SettingsFragment
        settings.preferenceScreen.findByTitle("Debug Logs")!!.performClick()
        idleMainUntil(500) { false }
        val logs = settings.requireActivity().supportFragmentManager.findFragmentById(res.R.id.fragmentContainer) as DebugFlagsFragment
        val logger = logs.preferenceScreen.getPreference(0) as CheckBoxPreference
        assertFalse(logger.isChecked)

        logger.performClick()
        assertTrue(FlipLogger.getLogger(logger.title.toString()).isEnabled)
    }

    /**
     * P3: the report screen's reporter is picked from Jira's user search (here a local server answering one user, at the app's
     * "jira_base_url" setting); the screen opens again with that reporter.
     */
    @Test
    fun settingsReportIssueReopensWithTheLastReporter() {
        AppStart.pointAtServer(fixture)
        val jira = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        jira.createContext("/rest/api/2/user/search") { exchange ->
            val body = """[{"accountId":"a1","displayName":"Ada Lovelace","avatarUrls":{}}]""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        jira.start()
        FlipboardManager.instance.preferences.edit().putString("jira_base_url", "http://127.0.0.1:${jira.address.port}/").commit()
        fun reporters(report: ReportIssueActivity) = AppStart.visibleTexts(report.findViewById(res.R.id.report_issue_reporter_chip_group))
        val first = Robolectric.buildActivity(ReportIssueActivity::class.java).setup().get()
        val field = first.findViewById<AutoCompleteTextView>(res.R.id.report_issue_reporter_auto_complete)
        field.setText("Ada")
        idleMainUntil { field.adapter?.count == 1 }
        field.onItemClickListener.onItemClick(null, null, 0, 0)
        assertEquals(listOf("Ada Lovelace"), reporters(first))

        val again = Robolectric.buildActivity(ReportIssueActivity::class.java).setup().get()
        assertEquals(listOf("Ada Lovelace"), reporters(again))
        jira.stop(0)
    }

    /**
     * P3: DebugLayoutActivity opens on its list of layout templates under its title. The phone's one preview of a
     * template is the portrait one, with its portrait areas: Pillars' 2x2 grid, not its four landscape columns.
     */
    @Test
    fun settingsDebugLayoutOpensWithItsTitle() {
        AppStart.pointAtServer(fixture)
        val debug = Robolectric.buildActivity(DebugLayoutActivity::class.java).setup().get()
        assertEquals("Layout templates", debug.findViewById<Toolbar>(res.R.id.toolbar).title)
        val templates = debug.findViewById<ListView>(res.R.id.layout_list).adapter
        val pillars = (0 until templates.count).first { (templates.getItem(it) as flipboard.model.SectionPageTemplate).name == "Pillars" }
        val row = templates.getView(pillars, null, android.widget.FrameLayout(debug))
        row.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        row.layout(0, 0, 540, row.measuredHeight)
        fun previews(view: View): List<View> = if (view is flipboard.activities.TemplatePreviewView) listOf(view)
            else (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { previews(group.getChildAt(it)) } } ?: emptyList()
        val preview = previews(row).single()
        assertTrue(preview.height > preview.width)
        val widths = mutableListOf<Float>()
        preview.draw(object : android.graphics.Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: android.graphics.Paint) { widths += right - left }
        })
        assertEquals(preview.width / 2f - 4, widths[1], 1f) // widths[0] is the background
    }

    /** P2: the Flap base URL override entered in the internal tools' dialogs (custom URL, then picked) becomes the app's base URL. */
    @Test
    fun settingsFlapBaseUrlOverrideIsPickedInTheDialog() {
        AppStart.pointAtServer(fixture)
        signInWithState()
        SettingsPrefs.getGlobalSharedPrefs().edit().remove("pref_key_flap_base_url_override").commit()
        val fragment = openSettings(InternalToolsFragment()) as PreferenceFragmentCompat
        val pref = fragment.preferenceScreen.findByTitle("Flap base URL")!!
        pref.performClick()
        val picker = latestAlert()
        picker.listView.performItemClick(null, picker.listView.count - 1, 0)  // "(Add custom URL…)"
        val custom = latestAlert()
        custom.findViewById<EditText>(res.R.id.custom_url_input)!!.setText(fixture.server.baseUrl())
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainUntil(500) { false }

        val again = latestAlert()
        assertEquals(fixture.server.baseUrl(), again.listView.adapter.getItem(1).toString())
        again.listView.performItemClick(null, 1, 1)
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainUntil(500) { false }

        assertEquals(fixture.server.baseUrl(), FlapBaseUrlOverrides.baseUrl)
        assertEquals(fixture.server.baseUrl(), pref.summary.toString())
    }

    /** W1: the app's FlapClient reaches the local server through its base-URL setting; refreshUserInfo takes the server's privacy flag and account. */
    @Test
    fun settingsWebApiRefreshesUserInfo() {
        AppStart.pointAtServer(fixture)
        val uid = fixture.signUp("wes@example.com", "Wes")
        fixture.post("/v1/flipboard/updateAccountProfile/$uid", mapOf("privateProfile" to "true"))
        val session = UserSession(uid)
        FlipboardManager.instance.switchUser(session)
        var answered = false
        session.refreshUserInfo(object : flipboard.service.FlapClient.FlapCallback<Any?> {
            override fun onSuccess(result: Any?) { answered = true }
            override fun onError(error: String?) { answered = true }
        })
        idleMainUntil { answered && session.getAccount("flipboard") != null }

        assertTrue(session.privateProfile)
        assertEquals("Wes", session.getAccount("flipboard")!!.name)
    }

    /** P4: AboutActivity shows the app's version (the manifest's) and udid, and its privacy link opens the privacy policy URL in the generic web screen. */
    @Test
    fun settingsAboutShowsVersionAndOpensPrivacy() {
        AppStart.pointAtServer(fixture)
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val manager = FlipboardManager.instance
        assertEquals("Version 4.3.18", about.findViewById<TextView>(res.R.id.version_text).text.toString())
        assertEquals(manager.udid, about.findViewById<TextView>(res.R.id.udid_text).text.toString())

        about.findViewById<View>(res.R.id.privacy).performClick()
        val next = shadowOf(about).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, next.component!!.className)
        assertEquals(GenericFragmentActivity.TYPE_WEBVIEW, next.getIntExtra(GenericFragmentActivity.EXTRA_TYPE, 0))
        assertEquals(ConfigManager.getConfig().privacyPolicyURLString, next.getStringExtra(GenericFragmentActivity.EXTRA_URL))
    }

    /** P5: GenericFragmentActivity hosts the fragment its type names under the given title; without extras it closes. */
    @Test
    fun settingsGenericHostShowsTheTypesFragment() {
        AppStart.pointAtServer(fixture)
        val app = RuntimeEnvironment.getApplication()
        val intent = GenericFragmentActivity.createIntent(app, "Licenses", GenericFragmentActivity.TYPE_LICENSES, "about")
        val host = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
        assertTrue(host.supportFragmentManager.findFragmentByTag("generic_fragment_type") is LicensesFragment)
        assertEquals("Licenses", host.findViewById<androidx.appcompat.widget.Toolbar>(res.R.id.toolbar).title.toString())

        val bare = Robolectric.buildActivity(GenericFragmentActivity::class.java,
            android.content.Intent(app, GenericFragmentActivity::class.java)).create().get()
        assertTrue(bare.isFinishing)
    }

    /** P3: internal tools' Locale Override picker stores the chosen locale, shows it as the summary and offers the restart. */
    @Test
    fun settingsInternalToolsLocaleOverride() {
        AppStart.pointAtServer(fixture)
        signInWithState()
        val fragment = openSettings(InternalToolsFragment()) as PreferenceFragmentCompat
        val pref = fragment.preferenceScreen.findByTitle("Locale Override")!!
        assertTrue(pref.summary.toString().endsWith("(following system locale)"))

        pref.performClick()
        val picker = latestAlert()
        val index = (0 until picker.listView.count).first { picker.listView.adapter.getItem(it).toString() == "fr_FR" }
        picker.listView.performItemClick(null, index, index.toLong())
        idleMainUntil(500) { false }

        assertEquals("fr_FR", LocaleOverride.localeOverride)
        assertEquals("fr_FR", pref.summary.toString())
        assertTrue(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).text.toString() == "Close App")
    }

    /** W2: with the ad base-URL override on the local stand-in, the app's ad query for a section is answered (success, no fill). */
    @Test
    fun settingsAdQueryReachesTheAdStandIn() {
        AppStart.pointAtServer(fixture)
        SettingsPrefs.getGlobalSharedPrefs().edit()
            .putString("pref_key_flint_base_url_override", fixture.server.baseUrl()).commit()
        val answer = AdRequests.fetchSectionAds("flipboard/topic%2Fscience", 2, null, null, null, 1, null, null,
            false, false, null).blockingFirst()

        assertTrue(answer.success)
        assertEquals(0, answer.ads.size)
    }

    /** P6: with consent on and none stored the app waits and asks for it (the prompt is loaded); forced off in the internal tools it neither waits nor asks. */
    @Test
    fun settingsConsentPromptFollowsTheOverrides() {
        AppStart.pointAtServer(fixture)
        val host = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertTrue(ConsentHelper.shouldWaitForConsent())
        assertFalse(ConsentHelper.getCcpaConsentOk())
        assertTrue(ConsentHelper.tryRetrieveConsentStatus(host))
        idleMainUntil(500) { false }

        SettingsPrefs.getGlobalSharedPrefs().edit().putString("pref_key_override_enable_ccpa_consent", "2")
            .putString("pref_key_override_enable_gdpr_consent", "2").commit()
        assertFalse(ConsentHelper.shouldWaitForConsent())
        assertTrue(ConsentHelper.getCcpaConsentOk() && ConsentHelper.isGdprConsentOk)
        assertFalse(ConsentHelper.tryRetrieveConsentStatus(host))
    }

    /** P7: the help desk takes only pushes from Helpshift, and a registered push token is remembered; About's support link opens the chat without failing. */
    @Test
    fun settingsHelpDeskPushesAndToken() {
        AppStart.pointAtServer(fixture)
        assertTrue(HelpshiftManager.handlePushData(mapOf("origin" to "helpshift", "message" to "hi")))
        assertFalse(HelpshiftManager.handlePushData(mapOf("origin" to "flipboard")))
        assertFalse(HelpshiftManager.handlePushData(emptyMap()))

        val prefs = SettingsPrefs.getGlobalSharedPrefs()
        assertFalse(prefs.getBoolean("helpshift_x_fcm_key_registered", false))
        HelpshiftManager.registerPushToken("token-1")
        assertTrue(prefs.getBoolean("helpshift_x_fcm_key_registered", false))

        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(res.R.id.support).performClick()
        assertFalse(about.isFinishing)
    }

    /**
     * P3: after the app's requests (a signed-in user's state sent), internal tools' Request Logs opens the request log,
     * which lists them with method and status. The log keeps only requests to the app's own API, whose URLs name flipboard.com
     * (RequestLogEntry.isFlipboardApiRequest), so the local server is given that name as the user part of its URL.
     */
    @Test
    fun settingsInternalToolsRequestLogsListsRequests() {
        AppStart.pointAtServer(fixture, fixture.server.baseUrl().replace("://", "://flipboard.com@"))
        signInWithState()
        val fragment = openSettings(InternalToolsFragment()) as PreferenceFragmentCompat
        fragment.preferenceScreen.findByTitle("Request Logs")!!.performClick()

        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val log = Robolectric.buildActivity(GenericFragmentActivity::class.java, next).setup().get()
        val list = log.supportFragmentManager.findFragmentByTag("generic_fragment_type")!!.requireView() as android.widget.ListView
        val lines = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        val uid = FlipboardManager.instance.currentUser.uid
        assertTrue(lines.toString(), lines.any { it.startsWith("POST 200 ") && "://flipboard.com@127.0.0.1:${fixture.server.port()}/v1/social/putState/$uid?" in it })
    }

    /** P2 (ad settings): the Ad override entered in AdSettingsFragment's dialog is stored trimmed and shown; Clear removes it again. */
    @Test
    fun settingsAdOverrideIsSavedAndCleared() {
        AppStart.pointAtServer(fixture)
        signInWithState()
        val fragment = openSettings(AdSettingsFragment()) as PreferenceFragmentCompat
        val pref = fragment.preferenceScreen.findByTitle("Ad override")!!
        assertEquals("(No override)", pref.summary.toString())

        pref.performClick()
        latestAlert().findViewById<EditText>(res.R.id.text_input)!!.setText("  ad-1,ad-2 ")
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainUntil(300) { false }
        assertEquals("ad-1,ad-2", DebugOverrides.getAdOverride())
        assertEquals("ad-1,ad-2", pref.summary.toString())

        pref.performClick()
        latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idleMainUntil(300) { false }
        assertEquals(null, DebugOverrides.getAdOverride())
        assertEquals("(No override)", pref.summary.toString())
    }

    private fun androidx.preference.PreferenceGroup.findByTitle(title: String): Preference? {
        for (i in 0 until preferenceCount) {
            val p = getPreference(i)
            if (p.title?.toString() == title) return p
            if (p is androidx.preference.PreferenceGroup) p.findByTitle(title)?.let { return it }
        }
        return null
    }
}
