package jobs

import android.content.ComponentName
import android.content.Intent
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.inject.AppModule
import app.startup.MagazineActions
import com.flipboard.data.models.BranchProperties
import com.google.gson.JsonObject
import flipboard.activities.FlipboardDreamSettings
import flipboard.model.Magazine
import flipboard.remoteservice.ExternalLibrarySectionIds
import flipboard.remoteservice.FLFeedItemContentProvider
import flipboard.service.FlipboardManager
import network.FlapServerFixture
import network.idleMainUntil
import network.online
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.AppStart
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    private val fixture = FlapServerFixture()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /** The usage events the server got from the app's usage manager whose action is [action]. */
    private fun usage(action: String): List<JsonObject> =
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/usage").build())["events"].asJsonArray
            .map { it.asJsonObject }.filter { it["event_action"]?.asString == action }

    /** The callback a share chooser sends once the user picked a target (its key since API 35, or the older one). */
    private fun chooserCallback(chooser: Intent) =
        (chooser.getParcelableExtra<android.content.IntentSender>("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER")
            ?: chooser.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER))!!

    /** Gives the server a static file. */
    private fun staticFile(name: String, body: String) {
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/static/$name")
            .post(body.toRequestBody("application/json".toMediaType())).build())
    }

    /** N4: picking "Always" in the daydream settings stores ALWAYS and the row shows the new choice. */
    @Test
    fun daydreamSettingStoresTheFetchMode() {
        val screen = Robolectric.buildActivity(FlipboardDreamSettings::class.java).setup().get()
        assertEquals(FlipboardDreamSettings.FetchMode.WIFI_ONLY, FlipboardDreamSettings.loadFetchMode())
        val list = screen.findViewById<ListView>(res.R.id.daydream_settings_list)
        shadowOf(list).performItemClick(1)
        idleMainUntil(1_000) { false }
        val dialog = (screen.supportFragmentManager.findFragmentByTag("daydream_update") as DialogFragment).dialog as AlertDialog
        val always = app.getString(res.R.string.daydream_fetch_always)
        val position = (0 until dialog.listView.adapter.count).first { dialog.listView.adapter.getItem(it).toString() == always }
        shadowOf(dialog.listView).performItemClick(position)
        idleMainUntil(1_000) { false }

        assertEquals("ALWAYS", FlipboardManager.instance.preferences.getString("daydream_fetch_items", null))
        assertEquals(FlipboardDreamSettings.FetchMode.ALWAYS, FlipboardDreamSettings.loadFetchMode())
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val row = list.adapter.getView(1, null, list)
        assertEquals(always, row.findViewById<android.widget.TextView>(res.R.id.cover_text_subtitle).text.toString())
    }

    /** N3: the share chooser of a magazine's contributor invite calls InviteContributorReceiver back, which reports invite_contributor with the magazine to the server. */
    @Test
    fun contributorInviteTargetIsReported() {
        AppStart.pointAtServer(fixture)
        val host = Robolectric.buildActivity(FlipboardDreamSettings::class.java).setup().get()
        val magazine = Magazine().apply { title = "Garden notes"; remoteid = "flipboard/magazine%2F77" }
        MagazineActions.openMagazineInvite(magazine, host, null, "magazine_info")
        val chooser = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // the system, once the user picked a target, sends the chooser's callback
        val callback = chooserCallback(chooser)
        callback.sendIntent(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "Compose")), null, null)
        idleMainUntil { usage("invite_contributor").isNotEmpty() }

        val event = usage("invite_contributor").single()
        assertEquals("magazine", event["event_category"].asString)
        assertEquals("flipboard/magazine%2F77", event["event_data"].asJsonObject["section_id"].asString)
        assertEquals("magazine_info", event["event_data"].asJsonObject["nav_from"].asString)
    }

    /** N3: the topic invite chooser's callback reaches InviteBroadcastReceiver, which reports create_invite_link with the picked app to the server. */
    @Test
    fun topicInviteTargetIsReported() {
        AppStart.pointAtServer(fixture)
        val props = BranchProperties(remoteId = "flipboard/topic%2Fscience", userFromSectionId = "flipboard/user%2F5",
            userName = "Ada Reader", sectionTitle = "Science", referringLink = "https://flip.example/t")
        val chooser = AppModule.provideInviteIntent(app)("https://flip.example/t", props)
        val callback = chooserCallback(chooser)
        callback.sendIntent(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.chat", "Send")), null, null)
        idleMainUntil { usage("create_invite_link").isNotEmpty() }

        val event = usage("create_invite_link").single()
        assertEquals("general", event["event_category"].asString)
        assertEquals("com.example.chat", event["event_data"].asJsonObject["target_id"].asString)
    }

    /** N5: the section id for a library category is looked up in the server's externalLibraryFeeds.json by category, country and provider. */
    @Test
    fun librarySectionIdComesFromTheServersFeedsMap() {
        AppStart.pointAtServer(fixture)
        online()
        staticFile("externalLibraryFeeds.json", """{"news_us_samsung":"flipboard/topic%2Fnews","news_unknown_samsung":"flipboard/topic%2Fworld"}""")
        fun lookup(locale: Locale) = ExternalLibrarySectionIds.getSectionIdForLibrary("news", locale, FLFeedItemContentProvider.ProviderType.SAMSUNG)
        idleMainUntil { lookup(Locale.US) != null }

        assertEquals("flipboard/topic%2Fnews", lookup(Locale.US))
        assertEquals("flipboard/topic%2Fworld", lookup(Locale("en")))
        assertNull(lookup(Locale.GERMANY))
        assertNull(ExternalLibrarySectionIds.getSectionIdForLibrary("", Locale.US, FLFeedItemContentProvider.ProviderType.SAMSUNG))
    }

    /** N4 rules: a stored mode is what the reopened screen shows and preselects; the description row opens no choice. */
    @Test
    fun storedModeIsShownAndPreselected() {
        FlipboardManager.instance.preferences.edit().putString("daydream_fetch_items", "NEVER").commit()
        val screen = Robolectric.buildActivity(FlipboardDreamSettings::class.java).setup().get()
        val list = screen.findViewById<ListView>(res.R.id.daydream_settings_list)
        val row = list.adapter.getView(1, null, list)
        assertEquals(app.getString(res.R.string.daydream_fetch_never), row.findViewById<android.widget.TextView>(res.R.id.cover_text_subtitle).text.toString())

        shadowOf(list).performItemClick(0)
        idleMainUntil(500) { false }
        assertNull(screen.supportFragmentManager.findFragmentByTag("daydream_update"))
        shadowOf(list).performItemClick(1)
        idleMainUntil(500) { false }
        val dialog = (screen.supportFragmentManager.findFragmentByTag("daydream_update") as DialogFragment).dialog as AlertDialog
        assertEquals(FlipboardDreamSettings.FetchMode.NEVER.ordinal, dialog.listView.checkedItemPosition)
    }

    /** N3 rules: a chooser callback without a picked app still reports create_invite_link, without a target; a contributor broadcast without extras reports nothing. */
    @Test
    fun invitesWithoutTargetOrExtras() {
        AppStart.pointAtServer(fixture)
        app.sendBroadcast(Intent(app, flipboard.util.InviteContributorReceiver::class.java))
        app.sendBroadcast(Intent(app, flipboard.receivers.InviteBroadcastReceiver::class.java))
        idleMainUntil { usage("create_invite_link").isNotEmpty() }

        val event = usage("create_invite_link").single()
        assertNull(event["event_data"].asJsonObject["target_id"])
        assertEquals(emptyList<JsonObject>(), usage("invite_contributor"))
    }
}
