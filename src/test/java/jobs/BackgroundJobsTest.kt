package jobs

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.model.FeedItem
import flipboard.util.ImageSaver
import res.StringIds
import flipboard.preference.FLPreferenceActivity
import flipboard.social.IntentShareActivity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.google.firebase.messaging.RemoteMessage
import flipboard.fcm.FlipboardFcmMessagingService
import flipboard.service.ConfigManager
import app.settings.PushNotificationsFragment
import androidx.preference.PreferenceGroup
import app.experiments.ExperimentsManager
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import android.widget.TextView
import flipboard.service.FlipboardManager
import flipboard.service.FeedUpdater
import flipboard.model.UserInfo
import json.JsonUtil
import org.junit.Assert.assertTrue
import flipboard.widget.FlipboardWidgetMedium
import network.FlapServerFixture
import network.idleMainUntil
import network.online
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import res.LayoutIds
import res.ViewIds
import start.AppStart

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val fixture = FlapServerFixture()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /** Points the app at the server; a new user signs up there and the app logs them in with the answer (loginUser). */
    private fun signedIn() {
        AppStart.pointAtServer(fixture)
        online()
        val answer = fixture.post("/v1/flipboard/connect/0",
            mapOf("email" to "bg@example.com", "realName" to "Background User", "password" to "pw123456"))
        FlipboardManager.instance.loginUser(JsonUtil.parseString(answer.toString(), UserInfo::class.java)!!) { _, _, _ -> }
        FlipboardManager.instance.clearFirstLaunch()
        assertTrue(FlipboardManager.instance.currentUser.isLoggedIn)
    }

    /** N1: a placed home-screen widget fetches cover stories and shows the top story's title. */
    @Test
    fun widgetShowsTheTopCoverStory() {
        signedIn()
        fixture.seedSection("auth/flipboard/coverstories", """[{"title":"Moon rover wakes","sourceURL":"https://example.com/moon","type":"post"}]""")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(FlipboardWidgetMedium::class.java, LayoutIds.widget_item_medium)
        fun title() = widgets.getViewFor(id).findViewById<TextView>(ViewIds.widget_item_title)?.text?.toString()
        idleMainUntil { title() == "Moon rover wakes" }
        assertEquals("Moon rover wakes", title())
    }

    /** N1 rules: the widget's next and previous step through the stories, and the first step opens the widget settings. */
    @Test
    fun widgetNextAndPreviousStepThroughStories() {
        signedIn()
        fixture.seedSection("auth/flipboard/coverstories", """[{"title":"First story","sourceURL":"https://example.com/1","type":"post"},
            {"title":"Second story","sourceURL":"https://example.com/2","type":"post"}]""")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(FlipboardWidgetMedium::class.java, LayoutIds.widget_item_medium)
        fun title() = widgets.getViewFor(id).findViewById<TextView>(ViewIds.widget_item_title)?.text?.toString()
        fun step(action: String) = app.sendBroadcast(Intent(app, FlipboardWidgetMedium::class.java).setAction(action)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        idleMainUntil { title() == "First story" }

        step("action_next_item")
        idleMainUntil { title() == "Second story" }
        assertEquals("Second story", title())
        assertEquals(FLPreferenceActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        step("action_previous_item")
        idleMainUntil { title() == "First story" }
        assertEquals("First story", title())
    }

    /** N2: a push message shows a notification with its title and text; its expiry alarm removes it. */
    @Test
    fun pushMessageShowsANotificationThatExpires() {
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        val expires = System.currentTimeMillis() / 1000 + 3600
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("alert", "Your magazine has a new follower"); putString("title", "Flipboard")
            putString("id", "1234"); putString("expires", expires.toString())
        }))
        idleMainUntil(1_000) { false }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = notifications.getNotification(1234)!!
        assertEquals("Your magazine has a new follower", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Flipboard", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(expires * 1000, alarm.triggerAtTime)
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        idleMainUntil(1_000) { false }
        assertNull(notifications.getNotification(1234))
    }

    /** N2 rules: a message without text, or already expired, shows nothing. */
    @Test
    fun pushMessagesWithoutTextOrExpiredAreDropped() {
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "No text") }))
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("alert", "Old news"); putString("expires", (System.currentTimeMillis() / 1000 - 60).toString())
        }))
        idleMainUntil(1_000) { false }
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    /** N2: a new push token from the messaging service is registered with the server for the signed-in user. */
    @Test
    fun newPushTokenIsRegisteredWithTheServer() {
        signedIn()
        val uid = FlipboardManager.instance.currentUser.uid
        Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get().onNewToken("token-42")
        val held = { fixture.get("/test/registrations?uid=$uid")["registrations"].asJsonArray.map { it.asString } }
        idleMainUntil { held().isNotEmpty() }
        assertEquals(listOf("token-42"), held())
    }

    /**
     * N6: the app's config.json is fetched from the server's static files and parsed into ConfigManager's setting, and its
     * push-notification settings show the text of dynamicStrings.json; files changed on the server are read at the next refresh.
     */
    @Test
    @Config(instrumentedPackages = ["jobs.config"]) // its own sandbox: ConfigManager keeps the config an earlier test's application read
    fun remoteConfigComesFromTheServer() {
        AppStart.pointAtServer(fixture)
        fun serve(name: String, json: String) = fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/static/$name")
            .post(json.toRequestBody("application/json".toMediaType())).build())
        val push = """"pushNotificationSettingsGrouped":{"PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT":["push_news"]}"""
        serve("config.json", """{"appLatestVersion":"9.9.9","idioms":{"aphone":{"appRatingURL":"https://example.com/rate"}},$push}""")
        serve("dynamicStrings.json", """{"en":{"push_news":"News"}}""")
        online()
        ConfigManager.getConfig()
        idleMainUntil { ConfigManager.getConfig().appLatestVersion == "9.9.9" }
        assertEquals("9.9.9", ConfigManager.getConfig().appLatestVersion)
        assertEquals("https://example.com/rate", ConfigManager.getConfig().appRatingURL)
        /** The title of the push-notification settings' switch, once the strings show [text]. */
        fun pushSetting(text: String): String {
            FlipboardManager.instance.translateString("push_news")
            idleMainUntil { FlipboardManager.instance.translateString("push_news") == text }
            val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java).setup().get()
            val fragment = PushNotificationsFragment()
            settings.supportFragmentManager.beginTransaction().replace(res.R.id.fragmentContainer, fragment).commitNow()
            return (fragment.preferenceScreen.getPreference(0) as PreferenceGroup).getPreference(0).title.toString()
        }
        assertEquals("News", pushSetting("News"))

        idleMainUntil(1_100) { false }  // a second on: Last-Modified counts whole seconds
        serve("config.json", """{"appLatestVersion":"10.0.0",$push}""")
        serve("dynamicStrings.json", """{"en":{"push_news":"Breaking news"}}""")
        FlipboardManager.instance.getRemoteCache("config.json").forceRefresh()
        FlipboardManager.instance.getRemoteCache("dynamicStrings.json").forceRefresh()
        idleMainUntil { ConfigManager.getConfig().appLatestVersion == "10.0.0" }
        assertEquals("10.0.0", ConfigManager.getConfig().appLatestVersion)
        assertEquals("Breaking news", pushSetting("Breaking news"))
    }

    /** N6: the experiments the server holds for a user reach app/experiments when the user signs in. */
    @Test
    fun serverExperimentsReachTheApp() {
        AppStart.pointAtServer(fixture)
        val uid = fixture.signUp("lab@example.com", "Lab User")
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/experiments?uid=$uid")
            .post("""{"12":{"group":"3"}}""".toRequestBody("application/json".toMediaType())).build())
        check(AppStart.signIn("lab@example.com", "pw123456"))
        assertTrue(ExperimentsManager.getAllExperiments(), "12_3" in ExperimentsManager.getExperimentList())
    }

    /** N10: a share from a custom tab whose item the section no longer holds opens the item's page instead, and closes. */
    @Test
    fun shareOfAnUnknownItemOpensItsPage() {
        AppStart.pointAtServer(fixture)
        val intent = Intent(app, IntentShareActivity::class.java).putExtra("extra_section_id", "flipboard/topic%2Fscience")
            .putExtra("item_id", "gone-1").putExtra("source_url", "https://example.com/comet")
        val share = Robolectric.buildActivity(IntentShareActivity::class.java, intent).create().get() // finished in onCreate: Android runs no further steps
        val opened = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/comet", opened.dataString)
        assertTrue(share.isFinishing)
    }

    /** N10: a share from a custom tab of an item its section holds opens the share sheet; a chat app gets the title and the item's link. */
    @Test
    fun shareOfAHeldItemCarriesItsLink() {
        signedIn()
        fixture.seedSection("flipboard/topic%2Fscience", """[{"title":"Comet seen at dawn","sourceURL":"https://example.com/comet","type":"post","canShareLink":true}]""")
        val section = FlipboardManager.instance.currentUser.getOrCreateSection("flipboard/topic%2Fscience")
        FeedUpdater.refreshSection(section, false)
        idleMainUntil { section.items.isNotEmpty() && !section.isFetching }
        val intent = Intent(app, IntentShareActivity::class.java).putExtra("extra_section_id", section.remoteId)
            .putExtra("item_id", section.items[0].id).putExtra("source_url", "https://example.com/comet")
        val share = Robolectric.buildActivity(IntentShareActivity::class.java, intent).setup().get()
        val link = AppStart.shareTo(share, "Chat").getStringExtra(Intent.EXTRA_TEXT)!!.removePrefix("Comet seen at dawn\n\n")
        // the item's short link, or its own when its section's short link came first (ShareHelper.shortenLinks)
        assertEquals("https://example.com/comet", if (!link.startsWith("https://flip.it/")) link
            else fixture.post("/v1/social/lengthenURL/0", mapOf("url" to link))["result"].asJsonObject["url"].asString)
        assertTrue(share.isFinishing)
    }

    /** N9: saving an item's image downloads it from its URL and writes its bytes into the gallery (MediaStore). */
    @Test
    fun saveImageWritesItToTheGallery() {
        AppStart.pointAtServer(fixture)
        online()
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val url = fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/v1/flipboard/uploadImage/0")
            .post(png.toRequestBody("image/png".toMediaType())).build())["result"].asString
        val item = JsonUtil.parseString("""{"id":"i1","type":"image","title":"Dawn","sourceURL":"https://example.com/dawn",
            "image":{"largeURL":"$url","original_width":40,"original_height":30}}""", FeedItem::class.java)!!
        val host = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java).setup().get()
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        ImageSaver.saveImage(host, item, null)
        idleMainUntil { Gallery.file.length() == png.size.toLong() }
        assertArrayEquals(png, Gallery.file.readBytes())
    }
}

/** The device's gallery (MediaStore): one image entry whose bytes are kept in a file. */
internal class Gallery : android.content.ContentProvider() {
    companion object { val file: java.io.File = java.io.File.createTempFile("gallery", ".img") }
    override fun onCreate() = true
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = android.content.ContentUris.withAppendedId(uri, 1)
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, s: String?, a: Array<out String>?) = 1
    override fun openFile(uri: android.net.Uri, mode: String): android.os.ParcelFileDescriptor =
        android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: android.net.Uri) = "image/png"
    override fun delete(uri: android.net.Uri, s: String?, a: Array<out String>?) = 0
}
