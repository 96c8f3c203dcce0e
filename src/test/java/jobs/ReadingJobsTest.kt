package jobs

import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.widget.EditText
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import java.time.Duration
import java.util.concurrent.Executors
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ListView
import android.view.MenuItem
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.activities.TvVideoActivity
import flipboard.gui.section.ItemNavigator
import flipboard.history.ViewHistoryActivity
import flipboard.history.ViewHistoryDatabase
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.SettingsPrefs
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.service.UserSession
import network.FlapServerFixture
import network.idleMainUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import app.startup.IntentNavigator
import flipboard.gui.FLWebView
import com.google.android.exoplayer2.ui.PlayerView
import res.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import start.AppStart

@RunWith(RobolectricTestRunner::class)
class ReadingJobsTest {
    private val fixture = FlapServerFixture()
    private val scienceId = "flipboard/topic%2Fscience"

    @After
    fun stop() = fixture.stop()

    /** Points the app (and its ad server setting) at the local server and signs a user in. */
    private fun signIn() {
        AppStart.pointAtServer(fixture)
        SettingsPrefs.getGlobalSharedPrefs().edit().putString("pref_key_flint_base_url_override", fixture.server.baseUrl()).commit()
        FlipboardManager.instance.switchUser(UserSession(fixture.signUp("reader@example.com", "Reader")))
    }

    private fun texts(activity: Activity) = AppStart.visibleTexts(activity.window.decorView)

    /** Empties view history, which the app's Room database keeps across tests (off the main thread, as Room wants). */
    private fun clearHistory() {
        Executors.newSingleThreadExecutor().submit { ViewHistoryDatabase.getInstance().getViewHistoryDao().clearAll() }.get()
    }

    /** Lets the main looper's clock run one frame on, so posted layout passes (RecyclerView rows) happen. */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Seeds a post (title, URL, web URL) into the science section; answers its id. */
    private fun seedPost(title: String, url: String): String =
        seed("""{"title":"$title","sourceURL":"$url","webUrl":"$url","type":"post"}""")

    /** Seeds one item (JSON object) into a section (science unless told); answers its id. */
    private fun seed(item: String, sectionId: String = scienceId): String =
        fixture.seedSection(sectionId, "[$item]")["ids"].asJsonArray[0].asString

    /** Seeds one item, fetches the science section through the app's FeedUpdater; answers the section. */
    private fun fetchedScience(): Section {
        seedPost("Comet seen at dawn", "https://example.com/comet")
        val section = FlipboardManager.instance.currentUser.getOrCreateSection(scienceId)
        FeedUpdater.refreshSection(section, false)
        idleMainUntil { section.items.isNotEmpty() && !section.isFetching }
        return section
    }

    private fun sectionActivity() = Robolectric.buildActivity(SectionActivity::class.java,
        SectionActivity.createIntent(RuntimeEnvironment.getApplication(), scienceId, "test")).setup().get()

    /** R1: SectionActivity fetches the section from the server and shows its seeded items (phone: the list page). */
    @Test
    fun sectionActivityShowsTheSeededItems() {
        signIn()
        seedPost("Comet seen at dawn", "https://example.com/comet")
        val activity = sectionActivity()
        idleMainUntil(15_000) { texts(activity).any { "Comet seen at dawn" in it } }
        assertTrue(texts(activity).toString(), texts(activity).any { "Comet seen at dawn" in it })
    }

    /** The titles of the popup menu shown last; taps the one titled [tap], if given. */
    private fun popupMenu(tap: String? = null): List<String> {
        fun findList(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }
        val items = findList(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        val titles = (0 until items.adapter.count).map { (items.adapter.getItem(it) as MenuItem).title.toString() }
        tap?.let { items.performItemClick(null, titles.indexOf(it), 0) }
        return titles
    }

    /**
     * R2 (phone): a topic's page shows its header's buttons; the overflow's Follow puts the topic in the signed-in user's
     * sections, after which the overflow knows it followed and offers Follow no more.
     */
    @Test
    fun phoneSectionHeaderFollowsTheTopic() {
        AppStart.pointAtServer(fixture)
        fixture.signUp("reader@example.com", "Reader")
        assertTrue(AppStart.signIn("reader@example.com", "pw123456"))
        fixture.seedSection(scienceId, """{"title":"Science","feedType":"topic","items":[{"title":"Comet seen at dawn","sourceURL":"https://example.com/comet","type":"post"}]}""")
        val activity = sectionActivity()
        idleMainUntil(15_000) { texts(activity).any { "Comet seen at dawn" in it } }
        val overflow = activity.findViewById<View>(ViewIds.package_action_bar_overflow_button)
        assertTrue(overflow.isShown)
        overflow.performClick()
        popupMenu("Follow")
        idleMainUntil { FlipboardManager.instance.currentUser.sections.any { it.remoteId == scienceId } }

        overflow.performClick()
        assertFalse(popupMenu().toString(), "Follow" in popupMenu())
    }

    /** R2: tapping a post's row in the scrolling feed list opens that item in DetailActivity. */
    @Test
    fun tappingAFeedRowOpensTheItem() {
        signIn()
        val id = seedPost("Comet seen at dawn", "https://example.com/comet")
        val activity = sectionActivity()
        idleMainUntil(15_000) { texts(activity).any { "Comet seen at dawn" in it } }
        fun find(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(activity.window.decorView)!!.getChildAt(0).performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, started?.component?.className)
        assertEquals(id, started.getStringExtra("extra_current_item"))
    }

    /** R5: a flipboard://showSection deep link starts SectionActivity for that section. */
    @Test
    fun deepLinkLaunchesTheSection() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val link = Uri.parse("flipboard://showSection/flipboard/topic%252Fscience?title=Science")
        assertTrue(FlipboardUrlHandler.handleUrl(app, link, "test", null))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, started.component!!.className)
        assertEquals(scienceId, started.getStringExtra("extra_section_id"))
        assertEquals("Science", FlipboardManager.instance.currentUser.getSectionById(scienceId)!!.title)
    }

    /** R5: a section's flip.it short link, opened as a VIEW intent, is lengthened on the server and starts SectionActivity for that section. */
    @Test
    fun flipItLinkOpensItsSection() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val short = fixture.post("/v1/social/shortenSection/0", mapOf("sectionid" to scienceId))["result"].asString
        Robolectric.buildActivity(FlipboardUrlHandler::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(short))).create() // finished in onCreate
        var started: Intent? = null
        idleMainUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(SectionActivity::class.java.name, started?.component?.className)
        assertEquals(scienceId, started!!.getStringExtra("extra_section_id"))
    }

    /** R4: opening a fetched post from a section starts DetailActivity on that item (no custom tab service here). */
    @Test
    fun openingAnItemStartsTheReader() {
        signIn()
        val section = fetchedScience()
        val activity = sectionActivity()
        ItemNavigator.open(section.items[0].toValidItem()!!, section, null, activity, false, null, "test")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, started.component!!.className)
        assertEquals(section.items[0].id, started.getStringExtra("extra_current_item"))
        assertEquals(scienceId, started.getStringExtra("sid"))
    }

    /** Builds DetailActivity for the section's first item, as ItemNavigator starts it, on a device with Wi-Fi. */
    private fun reader(section: Section): DetailActivity {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        val intent = IntentNavigator.detailIntent(RuntimeEnvironment.getApplication(), section.items[0].id, scienceId, "test")
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    /** R3: DetailActivity shows a fetched post by loading its URL in the reader's web view. */
    @Test
    fun readerLoadsTheItemsPage() {
        signIn()
        val detail = reader(fetchedScience())
        assertFalse(detail.isFinishing)
        val webView = detail.findViewById<FLWebView>(ViewIds.web_view)
        assertEquals("https://example.com/comet", shadowOf(webView).lastLoadedUrl)
    }

    /** R3: the reader's overflow button opens its menu; its View on web item opens the page shown in a browser. */
    @Test
    fun readerOverflowMenuOpensThePageOnTheWeb() {
        signIn()
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser") // a device with a browser
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
        val detail = reader(fetchedScience())
        detail.findViewById<View>(ViewIds.overflow_button).performClick()
        val titles = popupMenu()
        assertTrue(titles.toString(), titles.containsAll(listOf("View on web", "Report")))

        popupMenu("View on web")
        val opened = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/comet", opened.dataString)
    }

    /** R9: an item opened in the reader is stored in view history and loaded by the history screen. */
    @Test
    fun openedItemIsListedInViewHistory() {
        signIn()
        clearHistory()
        reader(fetchedScience())
        val history = Robolectric.buildActivity(ViewHistoryActivity::class.java).setup().get()
        val titles = { history.getViewModel().items.value.orEmpty().map { it.title } }
        idleMainUntil { titles() == listOf("Comet seen at dawn") }
        assertEquals(listOf("Comet seen at dawn"), titles())
    }

    /** R10: with consent turned off in the internal tools, scrolling a section's feed sends its ad query to the ad stand-in; on its no-fill answer the feed keeps its stories and places no ad. */
    @Test
    @Config(instrumentedPackages = ["jobs.ads"]) // its own sandbox: AdRequests keeps the first ad client it builds
    fun scrollingTheFeedQueriesTheAdStandIn() {
        signIn()
        SettingsPrefs.getGlobalSharedPrefs().edit().putString("pref_key_override_enable_ccpa_consent", "2")
            .putString("pref_key_override_enable_gdpr_consent", "2").commit()
        fixture.seedSection(scienceId, (1..30).joinToString(",", "[", "]") { """{"title":"Story $it","sourceURL":"https://example.com/$it","webUrl":"https://example.com/$it","type":"post"}""" })
        val activity = sectionActivity()
        idleMainUntil(15_000) { "Story 1" in texts(activity) }
        fun find(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val list = find(activity.window.decorView)!!
        val rows = list.adapter!!.itemCount
        val queries = { fixture.get("/test/adQueries")["queries"].asJsonArray.map { it.asJsonObject["feed_id"].asString } }
        idleMainUntil { list.scrollBy(0, 400); frame(); queries().isNotEmpty() }
        assertEquals(listOf(scienceId), queries().distinct())
        idleMainUntil(1_000) { false }
        assertEquals(rows, list.adapter!!.itemCount)
        assertTrue(texts(activity).toString(), texts(activity).any { "Story" in it })
    }

    /**
     * R6: tapping a video's row in the feed opens TvVideoActivity playing the item's stream from the
     * local server; its next and auto-next controls open the list's next video, which then plays.
     */
    @Test
    fun tappingAVideoPlaysItsStreamAndNextOpensTheNextVideo() {
        signIn()
        val clip = javaClass.getResourceAsStream("/clip.mp4")!!.readBytes()
        for (name in listOf("launch.mp4", "landing.mp4")) fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/static/$name")
            .post(clip.toRequestBody("video/mp4".toMediaType())).build())
        val (launch, landing) = listOf("launch", "landing").map { fixture.server.baseUrl() + "/v1/static/$it.mp4" }
        fixture.seedSection(scienceId, """[{"title":"Launch replay","type":"video","sourceURL":"$launch","webUrl":"$launch","h264URL":"$launch"},
            {"title":"Landing replay","type":"video","sourceURL":"$landing","webUrl":"$landing","h264URL":"$landing"}]""")
        val feed = sectionActivity()
        idleMainUntil(15_000) { texts(feed).any { "Launch replay" in it } }
        fun find(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(feed.window.decorView)!!.getChildAt(0).performClick()
        val app = RuntimeEnvironment.getApplication()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TvVideoActivity::class.java.name, started?.component?.className)

        val screen = Robolectric.buildActivity(TvVideoActivity::class.java, started).setup()
        val player = { screen.get().findViewById<PlayerView>(ViewIds.player_view).player!! }
        fun playUntil(done: () -> Boolean) = idleMainUntil { done() || frame().let { false } }
        playUntil { player().isPlaying }
        assertEquals(launch, player().currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player().isPlaying && player().duration > 0)

        // The controls show as the screen opens; a tap on the picture hides them, another shows them again, and next opens the list's next video.
        val controls = screen.get().findViewById<View>(ViewIds.player_control_view)
        assertEquals(View.VISIBLE, controls.visibility)
        repeat(2) { screen.get().findViewById<View>(ViewIds.player_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)) }
        assertEquals(View.VISIBLE, controls.visibility)
        screen.get().findViewById<View>(ViewIds.next_button).performClick()
        assertEquals(landing, shadowOf(app).nextStartedActivity?.getStringExtra("extra_video_url"))
        // At the end of the video the auto-next controls show the next video; its button opens it.
        val autoNext = screen.get().findViewById<View>(ViewIds.auto_next_group)
        playUntil { autoNext.visibility == View.VISIBLE }
        assertEquals("Landing replay", screen.get().findViewById<TextView>(ViewIds.auto_next_video_title).text.toString())
        screen.get().findViewById<View>(ViewIds.auto_next_button).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(TvVideoActivity::class.java.name, next?.component?.className)
        screen.pause().newIntent(next).resume() // Android hands a single-top screen its new intent while paused
        playUntil { player().isPlaying && player().currentMediaItem?.localConfiguration?.uri.toString() == landing }
        assertEquals(landing, player().currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player().isPlaying)
    }

    /** R3 rules: the reader closes at once with nothing to show (no section, one extra) and when the device is offline. */
    @Test
    fun readerClosesWithoutContentOrNetwork() {
        signIn()
        val section = fetchedScience()
        val app = RuntimeEnvironment.getApplication()
        val bare = Intent(app, DetailActivity::class.java).putExtra("flipboard_nav_from", "test")
        assertTrue(Robolectric.buildActivity(DetailActivity::class.java, bare).setup().get().isFinishing)
        // No network capabilities set: the app sees the connection as "disabled".
        val offline = IntentNavigator.detailIntent(app, section.items[0].id, scienceId, "test")
        assertTrue(Robolectric.buildActivity(DetailActivity::class.java, offline).setup().get().isFinishing)
    }

    /** R9 rule: typing in the history screen's search field narrows the loaded rows to the matching titles. */
    @Test
    fun historySearchNarrowsTheRows() {
        signIn()
        clearHistory()
        seedPost("Tides of Io", "https://example.com/io")
        reader(fetchedScience())
        val section = FlipboardManager.instance.currentUser.getSectionById(scienceId)!!
        Robolectric.buildActivity(DetailActivity::class.java,
            IntentNavigator.detailIntent(RuntimeEnvironment.getApplication(), section.items[1].id, scienceId, "test")).setup()
        val history = Robolectric.buildActivity(ViewHistoryActivity::class.java).setup().get()
        val titles = { history.getViewModel().items.value.orEmpty().map { it.title }.toSet() }
        idleMainUntil { titles().size == 2 }
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(history.window.decorView)!!.setText("Comet")
        idleMainUntil { titles() == setOf("Comet seen at dawn") }
        assertEquals(setOf("Comet seen at dawn"), titles())
    }

    /** R5 rules: a showSection link without a section id, and a link of another scheme, are refused and start nothing. */
    @Test
    fun badDeepLinksAreRefused() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        assertFalse(FlipboardUrlHandler.handleUrl(app, Uri.parse("flipboard://showSection/"), "test", null))
        assertFalse(FlipboardUrlHandler.handleUrl(app, Uri.parse("ftp://example.com/file"), "test", null))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    /** R1 rule: a single-URL section whose first item comes preselected opens that item in the reader and closes itself. */
    @Test
    fun singleUrlSectionOpensItsItem() {
        signIn()
        val sectionId = "flipboard/singleurl%2Fcomet"
        val id = seed("""{"title":"Comet seen at dawn","type":"post","sourceURL":"https://example.com/c","webUrl":"https://example.com/c","preselected":true}""", sectionId)
        val activity = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.createIntent(RuntimeEnvironment.getApplication(), sectionId, "test")).setup().get()
        idleMainUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, started?.component?.className)
        assertEquals(id, started.getStringExtra("extra_current_item"))
    }
}
