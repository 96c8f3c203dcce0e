/*
 * Robolectric tests that drive the TV home, local TV and TV contents screens against a local test
 * server. Each test points the app at the fixture, seeds the server through its /test endpoints
 * (static files, section feeds, thanks lists), signs a user up, then builds each next activity
 * from the intent the previous screen started and reads its views. loadConfig has to run after
 * pointAtServer so that config.json is fetched from the fixture. find walks the view tree to
 * locate tiles by their text, and its parents are climbed to reach the view that takes the tap.
 */
package jobs

import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardTvActivity
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.service.UserSession
import network.FlapServerFixture
import network.idleMainUntil
import network.online
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.AppStart

@RunWith(RobolectricTestRunner::class)
class MediaTvJobsTest {
    private val fixture = FlapServerFixture()
    /**
     * A getter rather than a stored value, so each read gets the application of the test that is
     * running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /**
     * Posts a JSON body to any fixture path; the tests use it to seed the server's /test
     * endpoints.
     */
    private fun post(path: String, body: String) {
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + path)
            .post(body.toRequestBody("application/json".toMediaType())).build())
    }

    /**
     * Has the app load config.json from the server: ConfigManager keeps the config it parsed in a
     * static, which outlives Robolectric's application of an earlier test, so that is dropped first.
     */
    private fun loadConfig(json: String, loaded: () -> Boolean) {
        post("/test/static/config.json", json)
        ConfigManager::class.java.getDeclaredField("cachedConfig").apply { isAccessible = true }.set(null, null)
        // Reading the config and then forcing the remote cache to refresh makes the app fetch the
        // config.json just posted, instead of keeping what it read before.
        ConfigManager.getConfig()
        FlipboardManager.instance.getRemoteCache("config.json").forceRefresh()
        idleMainUntil(done = loaded)
        // Fails the test here if the predicate still isn't true once idleMainUntil stops waiting,
        // so a config that never loaded is not mistaken for a later failure.
        assertTrue(loaded())
    }

    /**
     * R7: the TV home opened by its deep link shows the config's video carousel (title, duration) and the premium content guide's
     * categories and publishers from the server; a tap on the video opens the player on its stream, with its controls.
     */
    @Test
    fun tvHomeShowsServerSectionsAndVideos() {
        AppStart.pointAtServer(fixture)
        online()
        // Two of the three home entries carry no remote id, only a subhead: a blank one and
        // "Publishers", matching the subheads of the content guide sections posted next.
        loadConfig("""{"flipboardTvHomeContentsNoSub":[{"remoteId":"flipboard/topic%2Fvideos"},{"subhead":""},{"subhead":"Publishers"}]}""") {
            ConfigManager.getConfig().flipboardTvHomeContentsNoSub.any { it.remoteId == "flipboard/topic%2Fvideos" } }
        post("/test/static/contentGuide.json", """{"sections":[{"groupid":"premium","title":"Premium","sections":[
            {"remoteid":"flipboard/topic%2Fnature","title":"Nature","subhead":""},
            {"remoteid":"flipboard/source%2Fdaily","title":"Daily News","subhead":"Publishers","imageURL":"https://example.com/d.png"}]}]}""")
        // Uploads the clip.mp4 test resource as whale.mp4, and the next line builds the URL the
        // server serves it back on.
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/static/whale.mp4")
            .post(javaClass.getResourceAsStream("/clip.mp4")!!.readBytes().toRequestBody("video/mp4".toMediaType())).build())
        val stream = fixture.server.baseUrl() + "/v1/static/whale.mp4"
        // The section id in the query has its %2F encoded again as %252F, so the decoded query
        // value is the section's remote id. The duration of 125 seconds is 2 minutes 5 seconds,
        // which the carousel has to show as "02:05".
        post("/test/sections?id=flipboard/topic%252Fvideos", """{"title":"Videos","items":[{"type":"video","title":"Whale song",
            "sourceURL":"https://example.com/whale","webUrl":"https://example.com/whale","h264URL":"$stream","duration":125}]}""")
        FlipboardManager.instance.switchUser(UserSession(fixture.signUp("tv@example.com", "Tv Viewer")))
        FlipboardManager.instance.user.addSection(Section("flipboard/topic%2Fvideos", null, "Videos", "flipboard", null, false), true, true, "test", null, null)

        // handleUrl answers true for a link it handled, and the activity it starts is recorded by
        // the application's shadow.
        assertTrue(FlipboardUrlHandler.handleUrl(app, Uri.parse("flipboard://showFlipboardTVHome"), "test", null))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(FlipboardTvActivity::class.java.name, opened.component!!.className)
        val tv = Robolectric.buildActivity(FlipboardTvActivity::class.java, opened).setup().get()
        val list = tv.findViewById<RecyclerView>(res.R.id.flipboard_tv_home_list)
        idleMainUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // Each position is scrolled to and idled for 300 ms so that its row is bound before the
        // screen is described. The joined text then serves as the failure message of the checks
        // below.
        val shown = (0 until list.adapter!!.itemCount).joinToString(" | ") { list.scrollToPosition(it); idleMainUntil(300) { false }; AppStart.describe(tv) }
        for (text in listOf("Videos", "Whale song", "02:05", "Categories", "Nature", "Publishers", "Daily News")) assertTrue(shown, shown.contains(text))

        list.scrollToPosition(0)
        idleMainUntil { find(tv.window.decorView, "Whale song") != null }
        // The text view itself has no click listener, so its parents are climbed until one that
        // handles taps is found.
        generateSequence(find(tv.window.decorView, "Whale song")) { it.parent as? android.view.View }.first { it.hasOnClickListeners() }.performClick()
        val player = shadowOf(app).nextStartedActivity
        assertEquals(flipboard.activities.TvVideoActivity::class.java.name, player.component!!.className)
        val screen = Robolectric.buildActivity(flipboard.activities.TvVideoActivity::class.java, player).setup().get()
        val controls = screen.findViewById<android.view.ViewGroup>(res.R.id.player_control_view)
        for (id in listOf(res.R.id.play_button, res.R.id.next_button, res.R.id.previous_button, res.R.id.fullscreen_button)) assertTrue(controls.findViewById<android.view.View>(id) != null)
        // The player must be set to the uploaded stream's URL, not to the item's web URL.
        assertEquals(stream, screen.findViewById<com.google.android.exoplayer2.ui.PlayerView>(res.R.id.player_view).player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    /** The first view showing [text], or null. */
    private fun find(root: android.view.View, text: String): android.view.View? {
        // Depth-first: the root is checked before its children, and children in index order, so
        // the first match in that order wins.
        if (root is android.widget.TextView && root.text?.toString() == text) return root
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** R7 rules: the TV home's tile of the config's local TV section opens FlipboardLocalTvActivity, which lists the server's local sections, picks the nearest (proximity rank 1) and shows its feed. */
    @Test
    fun localTvTileOpensTheNearestLocalSection() {
        AppStart.pointAtServer(fixture)
        online()
        // The local TV remote id in the config matches the content guide section posted next,
        // which makes that section's tile the local TV tile.
        loadConfig("""{"flipboardTvLocalRemoteId":"flipboard/local%2Ftv","flipboardTvHomeContentsNoSub":[{"subhead":""}]}""") {
            ConfigManager.getConfig().flipboardTvLocalRemoteId == "flipboard/local%2Ftv" }
        post("/test/static/contentGuide.json", """{"sections":[{"groupid":"premium","sections":[{"remoteid":"flipboard/local%2Ftv","title":"Local TV","subhead":""}]}]}""")
        // Boston has no proximityRank and Denver has rank 1, so Denver has to be the one picked
        // even though it is listed second.
        post("/test/thanksLists?pageKey=local", """[{"remoteid":"flipboard/topic%2Fboston","title":"Boston","service":"flipboard"},
            {"remoteid":"flipboard/topic%2Fdenver","title":"Denver","service":"flipboard","proximityRank":1}]""")
        // Only Denver's feed is seeded, so "Snow day downtown" can only show if the nearest
        // section was chosen.
        post("/test/sections?id=flipboard/topic%252Fdenver", """[{"title":"Snow day downtown","sourceURL":"https://example.com/snow","webUrl":"https://example.com/snow","type":"post"}]""")
        FlipboardManager.instance.switchUser(UserSession(fixture.signUp("local@example.com", "Local Viewer")))

        val tv = Robolectric.buildActivity(FlipboardTvActivity::class.java).setup().get()
        idleMainUntil { find(tv.window.decorView, "Local TV") != null }
        generateSequence(find(tv.window.decorView, "Local TV")) { it.parent as? android.view.View }.first { it.hasOnClickListeners() }.performClick()
        val opened = shadowOf(tv).nextStartedActivity
        val local = Robolectric.buildActivity(flipboard.activities.FlipboardLocalTvActivity::class.java, opened).setup().get()
        val spinner = local.findViewById<android.widget.Spinner>(res.R.id.local_tv_spinner)
        // Waits up to 15 seconds, since the spinner is filled only after the thanks list arrives
        // and the feed after the section fetch.
        idleMainUntil(15_000) { spinner.adapter != null && AppStart.describe(local).contains("Snow day downtown") }

        // The spinner keeps the server's order rather than ordering by proximity.
        assertEquals(listOf("Boston", "Denver"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        assertEquals("Denver", spinner.selectedItem)
        assertTrue(AppStart.describe(local), AppStart.describe(local).contains("Snow day downtown"))
    }

    /** R7 rules: the TV home's Following button shows only for a user who follows a thanks section, and opens FlipboardTvTocActivity listing the user's sections. */
    @Test
    fun followingButtonOpensTheTvToc() {
        AppStart.pointAtServer(fixture)
        FlipboardManager.instance.switchUser(UserSession(fixture.signUp("toc@example.com", "Toc Viewer")))
        val user = FlipboardManager.instance.user
        user.addSection(Section("flipboard/topic%2Fscience", null, "Science", "flipboard", null, false), true, true, "test", null, null)
        val tv = Robolectric.buildActivity(FlipboardTvActivity::class.java).setup().get()
        val following = tv.findViewById<android.view.View>(res.R.id.flipboard_tv_home_following)
        // With only a topic followed, the Following button stays hidden.
        assertEquals(android.view.View.GONE, following.visibility)

        // A section whose id starts with thanks/ is added while the screen is open. The button
        // must then show without the activity being rebuilt, so the test idles until it does.
        user.addSection(Section("thanks/list%2Fevening", null, "Evening News", "flipboard", null, false), true, true, "test", null, null)
        idleMainUntil { following.visibility == android.view.View.VISIBLE }
        following.performClick()
        val opened = shadowOf(tv).nextStartedActivity
        assertEquals("flipboard_tv_home", opened.getStringExtra("extra_nav_from"))
        val toc = Robolectric.buildActivity(flipboard.tv.FlipboardTvTocActivity::class.java, opened).setup().get()
        val list = toc.findViewById<RecyclerView>(res.R.id.toc_recyclerview)
        // The list is measured and laid out at an exact 1080 by 1920 on each call so that the
        // RecyclerView creates its rows before the screen is described.
        fun shown(): String {
            list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            return AppStart.describe(toc)
        }
        idleMainUntil { shown().contains("Evening News") }
        assertTrue(shown(), shown().contains("Evening News") && shown().contains("Science"))
    }
}
