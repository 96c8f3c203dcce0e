package jobs

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.MenuItem
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.tile.SectionTileView
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.AlertDialogFragment
import flipboard.activities.SectionActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.flip.FlipView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.toc.CoverPage
import flipboard.home.TabletTocActivity
import flipboard.gui.section.item.RateMeItemView
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import java.time.Duration
import network.FlapServerFixture
import network.idleMainUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import res.ViewIds
import start.AppStart

@RunWith(RobolectricTestRunner::class)
class TocJobsTest {
    private val fixture = FlapServerFixture()
    private val manager get() = FlipboardManager.instance
    private val scienceId = "flipboard/topic%2Fscience"

    @After
    fun stop() = fixture.stop()

    /** Points the app at the server, signs a user in following [topics], and marks first launch done. */
    private fun signInFollowing(vararg topics: String) {
        AppStart.pointAtServer(fixture)
        manager.switchUser(UserSession(fixture.signUp("toc@example.com", "Toc Reader")))
        for (topic in topics)
            manager.currentUser.addSection(Section("flipboard/topic%2F${topic.lowercase()}", null, topic, "flipboard", null, false), true, true, "test", null, null)
        manager.clearFirstLaunch()
    }

    /** The titles of the section tiles [list] shows, in order. */
    private fun tileTitles(list: RecyclerView): List<String?> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // by adapter position: tiles still animating out of the list are children too
        return (0 until list.adapter!!.itemCount).map { (list.layoutManager!!.findViewByPosition(it) as SectionTileView).section?.title }
    }

    /** L8: the home screen's Following tab lists the user's followed sections, and typing in its search field narrows them. */
    @Test
    fun followingTabListsFollowedSectionsAndSearchNarrows() {
        signInFollowing("Science", "Art", "Space")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.navIntent(RuntimeEnvironment.getApplication(), "test")).setup().get()
        val nav = home.findViewById<ViewGroup>(ViewIds.bottom_nav_ui_bottom_nav)
        nav.getChildAt(1).performClick()
        val list = home.findViewById<RecyclerView>(ViewIds.toc_recyclerview)
        idleMainUntil { tileTitles(list).size == 3 }
        assertEquals(manager.currentUser.sections.filter { !it.isCoverStories }.map { it.title }, tileTitles(list))
        assertEquals(setOf("Science", "Art", "Space"), tileTitles(list).toSet())

        home.findViewById<EditText>(ViewIds.toc_search_bar).setText("sc")
        idleMainUntil { tileTitles(list).size == 1 }
        assertEquals(listOf("Science"), tileTitles(list))
    }

    /** Taps the action showing [title] in the action sheet that is open. */
    private fun tapSheetAction(title: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == title) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var action = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        while (!action.hasOnClickListeners()) action = action.parent as View
        action.performClick()
    }

    /** L8 rules: the filter menu sorts the followed sections A to Z and keeps only magazines when asked; a search that matches nothing empties the list. */
    @Test
    fun filterMenuSortsAndFiltersByCategory() {
        signInFollowing("Space", "Art", "Science")
        manager.currentUser.addSection(Section("flipboard/magazine%2Fmag-9", "magazine", "Sky Notes", "flipboard", null, false), true, true, "test", null, null)
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.navIntent(RuntimeEnvironment.getApplication(), "test")).setup().get()
        home.findViewById<ViewGroup>(ViewIds.bottom_nav_ui_bottom_nav).getChildAt(1).performClick()
        val list = home.findViewById<RecyclerView>(ViewIds.toc_recyclerview)
        idleMainUntil { tileTitles(list).size == 4 }

        home.findViewById<View>(ViewIds.toc_filter_button).performClick()
        tapSheetAction("A to Z")
        assertEquals(listOf("Art", "Science", "Sky Notes", "Space"), tileTitles(list))
        home.findViewById<View>(ViewIds.toc_filter_button).performClick()
        tapSheetAction("Magazines")
        assertEquals(listOf("Sky Notes"), tileTitles(list))

        home.findViewById<EditText>(ViewIds.toc_search_bar).setText("zzz")
        idleMainUntil { tileTitles(list).isEmpty() }
        assertEquals(emptyList<String>(), tileTitles(list))
    }

    /** L8 rule: "Move to top" in a tile's overflow menu moves that section first in the user's own list, and the tiles follow. */
    @Test
    fun tileMenuMovesSectionToTop() {
        signInFollowing("Space", "Art", "Science")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.navIntent(RuntimeEnvironment.getApplication(), "test")).setup().get()
        home.findViewById<ViewGroup>(ViewIds.bottom_nav_ui_bottom_nav).getChildAt(1).performClick()
        val list = home.findViewById<RecyclerView>(ViewIds.toc_recyclerview)
        idleMainUntil { tileTitles(list).size == 3 }
        val last = tileTitles(list).last()!!

        list.layoutManager!!.findViewByPosition(2)!!.findViewById<View>(ViewIds.toc_grid_tile_options).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        fun findList(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }
        val items = findList(popup.contentView)!!
        val position = (0 until items.adapter.count).single { (items.adapter.getItem(it) as MenuItem).title == "Move to top" }
        items.performItemClick(null, position, 0)
        idleMainUntil { tileTitles(list).first() == last }
        assertEquals(last, tileTitles(list).first())
        assertEquals(last, manager.currentUser.sections.first { !it.isCoverStories }.title)
    }

    /** The texts a list's rows show, once laid out. */
    private fun rowTexts(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).flatMap { AppStart.visibleTexts(list.getChildAt(it)) }
    }

    /** L9: after another user follows the signed-in user, the home screen's notifications tab shows that follow. */
    @Test
    fun notificationsTabShowsAnotherUsersFollow() {
        signInFollowing("Science")
        val other = fixture.signUp("fan@example.com", "Fran Fan")
        fixture.post("/v1/social/follow/$other", mapOf("serviceUserid" to manager.currentUser.uid))
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.navIntent(RuntimeEnvironment.getApplication(), "test")).setup().get()
        home.findViewById<ViewGroup>(ViewIds.bottom_nav_ui_bottom_nav).getChildAt(3).performClick()
        val list = home.findViewById<RecyclerView>(ViewIds.notifications_list)
        idleMainUntil { rowTexts(list).any { "following you" in it } }
        assertTrue(rowTexts(list).toString(), rowTexts(list).any { it.startsWith("Fran Fan is now following you") })
    }

    /** Gives the device a network with internet access (Robolectric's default network has none). */
    private fun goOnline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /** L9 rules: online with nothing to report the tab shows its empty view; after another user comments on the user's flip, the refresh button fetches and lists it. */
    @Test
    fun emptyTabRefreshesToAnotherUsersComment() {
        signInFollowing("Science")
        goOnline()
        val me = manager.currentUser.uid
        val myMag = postAs(me, "curator/createMagazine", mapOf("title" to "Sky Notes"))["magazine"].asJsonObject["magazineTarget"].asString
        val flipped = postAs(me, "social/compose", mapOf("url" to "https://example.com/comet", "message" to "Look up", "target" to myMag))["result"].asString
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.navIntent(RuntimeEnvironment.getApplication(), "test")).setup().get()
        home.findViewById<ViewGroup>(ViewIds.bottom_nav_ui_bottom_nav).getChildAt(3).performClick()
        val list = home.findViewById<RecyclerView>(ViewIds.notifications_list)
        val empty = home.findViewById<View>(ViewIds.empty_view)
        val swipe = home.findViewById<SwipeRefreshLayout>(ViewIds.swipe_container)
        idleMainUntil { !swipe.isRefreshing }
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("Nothing new", home.findViewById<TextView>(ViewIds.notifications_empty_text).text.toString())

        val fan = fixture.signUp("fan@example.com", "Fran Fan")
        postAs(fan, "social/reply", mapOf("oid" to flipped, "text" to "Great find"))
        home.findViewById<View>(ViewIds.notifications_refresh_button).performClick()
        idleMainUntil { rowTexts(list).any { "commented" in it } }
        assertTrue(rowTexts(list).toString(), rowTexts(list).any { it.startsWith("Fran Fan commented on your flip: Great find") })
        assertEquals(View.GONE, empty.visibility)
    }

    /**
     * Launches as the launcher does, on a tablet. The cover's slideshow animates for ever, so frames
     * don't move the clock on their own (Robolectric would otherwise idle through it endlessly).
     */
    private fun launchTablet(): TabletTocActivity {
        ShadowChoreographer.setPaused(true)
        return AppStart.launch().last() as TabletTocActivity
    }

    /** The cover page among the tablet toc's flip pages. */
    private fun coverOf(toc: TabletTocActivity): CoverPage =
        toc.presenter.view.let { flip -> (0 until flip.childCount).map { flip.getChildAt(it) } }.filterIsInstance<CoverPage>().single()

    /** L7: on a tablet a signed-in user's launch opens TabletTocActivity: its flip view opens on the cover of the user's cover stories, and its toc page lists the followed sections. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tabletLaunchOpensTheTabletTocWithCoverAndFollowedSections() {
        signInFollowing("Science", "Art")
        val toc = launchTablet()
        val cover = coverOf(toc)
        assertEquals(0, toc.presenter.view.currentPageIndex)
        assertEquals(View.VISIBLE, cover.visibility)
        assertEquals(manager.currentUser.coverStories, cover.section)

        toc.presenter.showTocPage()
        val list = toc.findViewById<RecyclerView>(ViewIds.toc_recyclerview)
        idleMainUntil { tileTitles(list).size == 2 }
        assertEquals(setOf("Science", "Art"), tileTitles(list).toSet())
    }

    /** L7 rule: the cover slideshow shows a picture (a built-in cover while no cover story qualifies) only while the cover is the page shown. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun coverSlideshowRunsOnlyWhileTheCoverIsShown() {
        signInFollowing("Science")
        val toc = launchTablet()
        val cover = coverOf(toc)
        val images = cover.findViewById<ViewGroup>(ViewIds.cover_images)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(images.childCount > 0)
        assertEquals(null, cover.current)

        toc.presenter.showTocPage()
        assertEquals(0, images.childCount)
    }

    /** Posts a form as [uid] to a /v1 route; answers the reply. */
    private fun postAs(uid: String, route: String, form: Map<String, String>) = fixture.post("/v1/$route/$uid", form)

    /** L9 rules: another user's like, comment and flip of the user's flip each notify; the social filter keeps likes and comments, clearing it brings the flip back. */
    @Test
    fun notificationFiltersSplitSocialFromContent() {
        signInFollowing("Science")
        val me = manager.currentUser.uid
        val myMag = postAs(me, "curator/createMagazine", mapOf("title" to "Sky Notes"))["magazine"].asJsonObject["magazineTarget"].asString
        val flipped = postAs(me, "social/compose", mapOf("url" to "https://example.com/comet", "message" to "Look up", "target" to myMag))["result"].asString
        val fan = fixture.signUp("fan@example.com", "Fran Fan")
        val fanMag = postAs(fan, "curator/createMagazine", mapOf("title" to "Fran Picks"))["magazine"].asJsonObject["magazineTarget"].asString
        postAs(fan, "social/like", mapOf("oid" to flipped))
        postAs(fan, "social/reply", mapOf("oid" to flipped, "text" to "Great find"))
        postAs(fan, "social/shareWithComment", mapOf("oid" to flipped, "target" to fanMag))

        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.navIntent(RuntimeEnvironment.getApplication(), "test")).setup().get()
        home.findViewById<ViewGroup>(ViewIds.bottom_nav_ui_bottom_nav).getChildAt(3).performClick()
        val list = home.findViewById<RecyclerView>(ViewIds.notifications_list)
        val rows = { rowTexts(list).filter { it.startsWith("Fran Fan ") }.map { it.substringBefore(" your") } }
        idleMainUntil { rows().size == 3 }
        assertEquals(setOf("Fran Fan liked", "Fran Fan commented on", "Fran Fan flipped"), rows().toSet())

        home.findViewById<View>(ViewIds.notifications_filter_social).performClick()
        idleMainUntil { rows().size == 2 }
        assertEquals(setOf("Fran Fan liked", "Fran Fan commented on"), rows().toSet())
        home.findViewById<View>(ViewIds.notifications_filter_clear).performClick()
        idleMainUntil { rows().size == 3 }
        assertEquals(3, rows().size)
    }

    /** Seeds [count] posts into a section (titled [title], of [feedType], when given); they come back newest first. */
    private fun seedPosts(sectionId: String, count: Int, title: String? = null, feedType: String? = null) {
        val items = (1..count).joinToString(",") { """{"title":"Story $it about comets","sourceURL":"https://example.com/s$it","webUrl":"https://example.com/s$it","type":"post"}""" }
        fixture.seedSection(sectionId, if (title == null) "[$items]" else """{"title":"$title","feedType":"$feedType","items":[$items]}""")
    }

    /** Opens a section as the app does; answers its flip pager once SectionActivity has attached it (after the first fetch). */
    private fun openPager(sectionId: String): FlipView {
        val activity = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.createIntent(RuntimeEnvironment.getApplication(), sectionId, "test").putExtra(FlipboardActivity.EXTRA_LAUNCHED_BY_FLIPBOARD, true)).setup().get()
        idleMainUntil { activity.findViewById<FlipView>(ViewIds.section_view_flipview) != null }
        return activity.findViewById(ViewIds.section_view_flipview)
    }

    /** The story titles on the page the flip view shows. */
    private fun shownTitles(pager: ViewGroup): List<String> =
        (0 until pager.childCount).map { pager.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
            .flatMap { AppStart.visibleTexts(it) }.filter { "about comets" in it }

    /** Drags across [view] from right to left, as a finger flipping to the next page. */
    private fun swipeLeft(view: View) {
        val y = view.height / 2f
        var t = SystemClock.uptimeMillis()
        val xs = listOf(view.width * 0.9f, view.width * 0.8f, view.width * 0.5f, view.width * 0.2f)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0))
        for (x in xs.drop(1)) { t += 100; view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0)) }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, xs.last(), y, 0))
    }

    /** R1 (tablet): SectionActivity's flip pager lays a seeded section's items out on pages, and a swipe flips to the next page's items. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tabletSectionPagerLaysItemsOnPagesAndFlips() {
        signInFollowing("Science")
        seedPosts(scienceId, 12)
        val pager = openPager(scienceId)
        idleMainUntil(15_000) { shownTitles(pager).isNotEmpty() }
        val first = shownTitles(pager)
        assertTrue(first.toString(), first.size in 2..11)

        swipeLeft(pager)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, pager.currentPageIndex)
        assertTrue(shownTitles(pager).isNotEmpty() && shownTitles(pager).none { it in first })
    }

    /** The list of the popup menu shown last, and its entries' titles. */
    private fun popupList(): ListView {
        fun findList(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }
        return findList(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
    }

    private fun popupTitles() = popupList().let { items -> (0 until items.adapter.count).map { (items.adapter.getItem(it) as MenuItem).title.toString() } }

    /** Opens the overflow of the section page's toolbar in [pager] and taps the entry starting with [title]. */
    private fun tapToolbarEntry(pager: View, title: String) {
        fun toolbar(v: View): FLToolbar? = (v as? FLToolbar)?.takeIf { it.isShown }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { toolbar(g.getChildAt(it)) } }
        toolbar(pager)!!.showOverflowMenu()
        shadowOf(Looper.getMainLooper()).idle()
        val titles = popupTitles()
        popupList().performItemClick(null, titles.indexOfFirst { it.startsWith(title) }.also { assertTrue(titles.toString(), it >= 0) }, 0)
    }

    /**
     * R1 (tablet): the section page's toolbar menu holds the entries its controller acts on: Layout density opens the
     * section's density settings, Follow puts the topic in the user's list (and the title's section switcher then offers
     * Customize, as for a followed topic), Search opens the search.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tabletToolbarMenuEntriesAct() {
        AppStart.pointAtServer(fixture)
        fixture.signUp("toc@example.com", "Toc Reader")
        assertTrue(AppStart.signIn("toc@example.com", "pw123456"))
        seedPosts(scienceId, 12, "Science", "topic")
        val pager = openPager(scienceId)
        idleMainUntil(15_000) { shownTitles(pager).isNotEmpty() }
        val activity = pager.context as SectionActivity
        fun tap(title: String) = tapToolbarEntry(pager, title)
        tap("Layout density")
        val density = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsDensityActivity::class.java.name, density?.component?.className)
        assertEquals(scienceId, density.getStringExtra("extra_section_id"))
        tap("Follow")
        idleMainUntil { manager.currentUser.sections.any { it.remoteId == scienceId } }
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        views(pager).first { it.id == ViewIds.header_drop_arrow && it.isShown && it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.section_content_guide_header_options).performClick()
        assertTrue(popupTitles().toString(), "Customize" in popupTitles())
        tap("Search")
        idleMainUntil { activity.supportFragmentManager.findFragmentByTag("search") != null }

        tap("Share")
        val link = Regex("https://flip.it/\\w+").find(AppStart.shareTo(activity, "Chat").getStringExtra(Intent.EXTRA_TEXT)!!)!!.value
        assertEquals(scienceId, fixture.post("/v1/social/lengthenURL/0", mapOf("url" to link))["result"].asJsonObject["url"].asString)
    }

    /**
     * S8 (tablet): a group's toolbar Write a post asks a non-member to join it; Join opens the join sheet, whose Join stays
     * off while the bio is empty, and joining with a bio puts the user in the server's members list.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tabletGroupWritePostJoinsTheGroup() {
        AppStart.pointAtServer(fixture)
        val owner = fixture.signUp("owner@example.com", "Owner")
        val target = fixture.post("/v1/curator/createMagazine/$owner", mapOf("title" to "Night Hikers"))["magazine"].asJsonObject["magazineTarget"].asString
        val groupId = "flipboard/magazine%2F$target"
        seedPosts(groupId, 6, "Night Hikers", "community")
        val uid = fixture.post("/v1/flipboard/connect/0", mapOf("email" to "hiker@example.com", "realName" to "Hiker", "password" to "pw123456",
            "image" to "${fixture.server.baseUrl()}/img/hiker.png"))["userid"].asString  // the join sheet asks for an avatar
        assertTrue(AppStart.signIn("hiker@example.com", "pw123456"))
        val pager = openPager(groupId)
        idleMainUntil(15_000) { shownTitles(pager).isNotEmpty() }
        val activity = pager.context as SectionActivity

        tapToolbarEntry(pager, "Write a post")
        idleMainUntil { activity.supportFragmentManager.findFragmentByTag("join_group_prompt") != null }
        ((activity.supportFragmentManager.findFragmentByTag("join_group_prompt") as AlertDialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainUntil { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        val sheet = ShadowDialog.getLatestDialog()
        val join = sheet.findViewById<View>(app.R.id.community_group_join_button)
        assertFalse(join.isEnabled)
        sheet.findViewById<TextView>(app.R.id.community_group_join_bio).text = "Walks at night"
        assertTrue(join.isEnabled)
        join.performClick()
        val members = { fixture.get("/v1/community/members/$uid?target=$target")["contributors"].asJsonArray.map { it.asJsonObject["userid"].asString } }
        idleMainUntil { members().isNotEmpty() }
        assertEquals(listOf(uid), members())
    }

    /** R1 (tablet): an album in a section's feed gets its own page in the flip pager, showing its title and how many pictures it holds. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tabletAlbumPageDraws() {
        signInFollowing("Science")
        fixture.seedSection(scienceId, """[{"type":"album","title":"Night sky album","sourceURL":"https://example.com/album","items":[
            {"type":"image","title":"Moon","image":{"originalURL":"https://example.com/moon.jpg"}},{"type":"image","title":"Mars","image":{"originalURL":"https://example.com/mars.jpg"}}]}]""")
        val pager = openPager(scienceId)
        idleMainUntil(15_000) { "Night sky album" in AppStart.visibleTexts(pager) }
        assertTrue(AppStart.visibleTexts(pager).toString(), "Night sky album" in AppStart.visibleTexts(pager))
    }

    /**
     * N8 (tablet): with the config's rate conditions met, the second launch flags the rate prompt and a section flipped on shows it;
     * Maybe later, No thanks and Rate it each store their answer where the prompts read it, and Rate it opens the config's rating URL.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tabletSectionShowsTheRatePromptAndStoresEachAnswer() {
        signInFollowing("Science")
        manager.currentUser.pushPendingState()  // a synced user state, where the user's reply is kept
        seedPosts(scienceId, 40)
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/static/config.json").post(("""{"appRatingURL":"https://example.com/rate",""" +
            """"minLaunchesToDisplayRateMe":0,"minTimeToDisplayRateMe":0,"happyUserMinimumDaysSinceLastCrash":0,""" +
            """"happyUserMinimumDetailViewsSinceLastCrash":0,"activeUserMinimumAppUsesLastPeriod":0}""").toRequestBody("application/json".toMediaType())).build())
        ConfigManager::class.java.getDeclaredField("cachedConfig").apply { isAccessible = true }.set(null, null)
        goOnline()
        ConfigManager.getConfig()
        idleMainUntil { ConfigManager.getConfig().appRatingURL != null }
        idleMainUntil { manager.currentUser.hasState() }
        repeat(2) { launchTablet() }  // the first starts the rate clock, the second finds the prompt due
        val pager = openPager(scienceId)
        idleMainUntil(15_000) { shownTitles(pager).isNotEmpty() }
        fun find(v: View): RateMeItemView? = v as? RateMeItemView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        fun prompt() = (0 until pager.childCount).map { pager.getChildAt(it) }.filter { it.visibility == View.VISIBLE }.firstNotNullOfOrNull(::find)
        while (prompt() == null && pager.currentPageIndex < 5) {
            swipeLeft(pager)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        assertEquals(listOf("Enjoying the app? Would you rate it?", "Rate it", "Maybe later", "No thanks"), AppStart.visibleTexts(prompt()!!))

        for ((button, reply) in listOf(ViewIds.rate_me_later to "later", ViewIds.rate_me_no to "no", ViewIds.rate_me_yes to "yes")) {
            prompt()!!.findViewById<View>(button).performClick()
            assertEquals(reply, manager.preferences.getString("rate_state", null))
        }
        assertEquals("yes", manager.currentUser.rateMeReply)
        assertEquals("https://example.com/rate", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.dataString)
    }

    /** R1 rules (tablet): a section the server has no items for gets the pager's no-content page, which says so online and says the device is offline otherwise. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tabletEmptySectionShowsNoContentPage() {
        signInFollowing("Science")
        val offline = openPager("flipboard/topic%2Fempty")
        idleMainUntil { AppStart.visibleTexts(offline).isNotEmpty() }
        assertEquals(listOf("You're offline. Connect to the internet to load this content."), AppStart.visibleTexts(offline))

        goOnline()
        val online = openPager("flipboard/topic%2Fempty")
        idleMainUntil { AppStart.visibleTexts(online).isNotEmpty() && "offline" !in AppStart.visibleTexts(online)[0] }
        assertEquals(listOf("There is nothing here yet."), AppStart.visibleTexts(online))
    }
}
