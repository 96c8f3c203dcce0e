package jobs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dialogs.AlertDialogFragment
import dialogs.LoadingDialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.EduFullScreenActivity
import app.startup.UserCommSeenStore
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.FirstLaunchTopics
import flipboard.activities.LaunchActivity
import flipboard.activities.RecommendedFollowActivity
import flipboard.activities.TopicPickerActivity
import flipboard.app.FlipboardApplication
import flipboard.gui.TopicTagView
import flipboard.gui.board.BoardCarouselAdapter
import flipboard.gui.board.FavoritesReorderItemView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import flipboard.service.UserSession
import network.FlapServerFixture
import network.idleMainUntil
import network.online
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
import org.robolectric.shadows.ShadowDialog
import resources.R
import start.AppStart
import storage.PreferencesProvider

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val fixture = FlapServerFixture()

    @After
    fun stop() = fixture.stop()

    /** L4: from the first-launch cover, the picker shows the server's topics (once, also after the user leaves and comes back); 3 picked and Continue follow them and go home. */
    @Test
    fun pickThreeTopicsFollowsThemAndLeavesFirstLaunch() {
        AppStart.pointAtServer(fixture)
        val topics = listOf("Science", "Travel", "Food", "Design")
        topics.forEach { seedTopic("flipboard/topic%2F${it.lowercase()}", it) }
        val controller = Robolectric.buildActivity(TopicPickerActivity::class.java, pickerIntentFromCover()).setup()
        val picker = controller.get()
        idleMainUntil { tags(picker).size == topics.size }
        controller.pause().stop().restart().start().resume() // the user leaves the picker and comes back: it loads again
        idleMainUntil(2_000) { tags(picker).size > topics.size }
        idleMainUntil { tags(picker).size == topics.size }
        assertEquals(topics.map { it.uppercase() }, tags(picker).map { it.text.toString().removePrefix("# ") })
        val continueButton = picker.findViewById<View>(res.ViewIds.topic_picker_continue_button)

        tags(picker).take(2).forEach { it.performClick() }
        assertFalse(continueButton.isEnabled)
        tags(picker)[2].performClick()
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()

        val user = FlipboardManager.instance.currentUser
        assertEquals(listOf(true, true, true, false), topics.map { user.containsSection("flipboard/topic%2F${it.lowercase()}") })
        assertFalse(FlipboardManager.instance.isFirstLaunch())
        assertEquals(HomeCarouselActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
    }

    /** L4 rules: with no topics on the server the picker offers Retry, which loads them once held; Continue counts down to 3 picks. */
    @Test
    fun noTopicsOffersRetryAndContinueNeedsThreePicks() {
        AppStart.pointAtServer(fixture)
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java, pickerIntentFromCover()).setup().get()
        val retry = picker.findViewById<View>(res.ViewIds.topic_picker_retry_button)
        idleMainUntil { retry.visibility == View.VISIBLE }
        assertTrue(tags(picker).isEmpty())

        listOf("Science", "Travel", "Food").forEach { seedTopic("flipboard/topic%2F${it.lowercase()}", it) }
        retry.performClick()
        idleMainUntil { tags(picker).size == 3 }
        assertEquals(View.GONE, retry.visibility)
        val continueButton = picker.findViewById<View>(res.ViewIds.topic_picker_continue_button)
        val label = continueButton.findViewById<TextView>(R.id.icon_button_text)
        assertEquals("Choose 3 topics", label.text.toString())
        tags(picker)[0].performClick()
        assertEquals("Choose 2 more", label.text.toString())
        tags(picker)[1].performClick()
        assertEquals("Choose 1 more", label.text.toString())
        tags(picker)[0].performClick()
        assertEquals("Choose 2 more", label.text.toString())
        assertFalse(continueButton.isEnabled)
    }

    /** L4 rules: Log in opens the account screen from first launch; a cancelled login stays on the picker, a successful one goes home as an existing user. */
    @Test
    fun logInInsteadOfPicking() {
        AppStart.pointAtServer(fixture)
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java, pickerIntentFromCover()).setup().get()
        val loginButton = picker.findViewById<View>(res.ViewIds.topic_picker_login_button)
        loginButton.performClick()
        val login = shadowOf(picker).nextStartedActivity
        assertEquals(AccountLoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra(AccountLoginActivity.EXTRA_FROM_FIRST_LAUNCH, false))
        shadowOf(picker).receiveResult(login, Activity.RESULT_CANCELED, null)
        assertEquals(null, shadowOf(picker).nextStartedActivity)

        loginButton.performClick()
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivity, Activity.RESULT_OK, null)
        val home = shadowOf(picker).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, home.component!!.className)
        assertEquals(listOf(false, true), listOf("new_user", "from_first_launch").map { home.getBooleanExtra(it, !it.startsWith("from")) })
    }

    /** L5: with a stored Branch referral, the picker's Continue opens the referring user's follow screen; Follow follows them with the picks and goes home. */
    @Test
    fun recommendedFollowOfTheReferringUser() {
        AppStart.pointAtServer(fixture)
        val referrer = fixture.signUp("ada@example.com", "Ada Lovelace")
        listOf("Science", "Travel", "Food").forEach { seedTopic("flipboard/topic%2F${it.lowercase()}", it) }
        startWithBranchReferral("""{"remote_id":"flipboard/topic%2Fscience","section_title":"Science","from_user":"flipboard/user%2F$referrer",""" +
            """"from_user_name":"Ada Lovelace","~referring_link":"https://flip.it/abc"}""")
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java, pickerIntentFromCover()).setup().get()
        idleMainUntil { tags(picker).size == 3 }
        assertEquals(listOf(true, false, false), tags(picker).map { it.isSelected })
        tags(picker).drop(1).forEach { it.performClick() }
        picker.findViewById<View>(res.ViewIds.topic_picker_continue_button).performClick()

        val follow = Robolectric.buildActivity(RecommendedFollowActivity::class.java, shadowOf(picker).nextStartedActivity).setup().get()
        assertEquals("Ada Lovelace", follow.findViewById<TextView>(R.id.recommended_follow_activity_name_view).text.toString())
        follow.findViewById<View>(R.id.recommended_follow_activity_follow_button).performClick()
        val user = FlipboardManager.instance.currentUser
        assertEquals(listOf(true, true, true, true), listOf("user%2F$referrer", "topic%2Fscience", "topic%2Ftravel", "topic%2Ffood")
            .map { user.containsSection("flipboard/$it") })
        assertEquals(HomeCarouselActivity::class.java.name, shadowOf(follow).nextStartedActivity?.component?.className)
    }

    /** L5 rules: Skip follows the picks without the referring user and goes home; with no stored referral the screen closes reporting branch_failure. */
    @Test
    fun skipLeavesTheReferrerAndNoReferralCloses() {
        AppStart.pointAtServer(fixture)
        val noReferral = Robolectric.buildActivity(RecommendedFollowActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RecommendedFollowActivity::class.java)).setup().get()
        assertTrue(noReferral.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noReferral).resultCode)
        assertTrue(shadowOf(noReferral).resultIntent.getBooleanExtra("branch_failure", false))

        val referrer = fixture.signUp("grace@example.com", "Grace Hopper")
        startWithBranchReferral("""{"remote_id":"flipboard/topic%2Fscience","section_title":"Science","from_user":"flipboard/user%2F$referrer",""" +
            """"from_user_name":"Grace Hopper","~referring_link":"https://flip.it/def"}""")
        FirstLaunchTopics.setSelectedTopics(listOf(TopicInfo("flipboard/topic%2Ftravel", "Travel", true)))
        val follow = Robolectric.buildActivity(RecommendedFollowActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RecommendedFollowActivity::class.java)).setup().get()
        assertEquals("Grace Hopper", follow.findViewById<TextView>(R.id.recommended_follow_activity_name_view).text.toString())
        follow.findViewById<View>(R.id.recommended_follow_activity_skip_view).performClick()
        val user = FlipboardManager.instance.currentUser
        assertEquals(listOf(false, true), listOf("user%2F$referrer", "topic%2Ftravel").map { user.containsSection("flipboard/$it") })
        assertEquals(HomeCarouselActivity::class.java.name, shadowOf(follow).nextStartedActivity?.component?.className)
    }

    /**
     * As the start after one that read a config turning the Branch SDK on, with a referral the SDK stored (in its own
     * prefs, through its PrefHelper, which the SDK keeps across tests): the server's config.json sets enableBranchSDK,
     * the app loads it, and the application's graph is built anew, as the next start builds it.
     */
    private fun startWithBranchReferral(referral: String) {
        val app = RuntimeEnvironment.getApplication() as FlipboardApplication
        io.branch.referral.PrefHelper.getInstance(app).setSessionParams(referral)
        // On a device SettingsPrefs' prefs are this application's; Robolectric keeps an earlier test's in its static.
        val prefs = SettingsPrefs::class.java.getDeclaredField("globalSharedPrefs").apply { isAccessible = true }.get(null)
        prefs.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(prefs, PreferencesProvider.provide(app))
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/static/config.json")
            .post("""{"enableBranchSDK":true}""".toRequestBody("application/json".toMediaType())).build())
        ConfigManager::class.java.getDeclaredField("cachedConfig").apply { isAccessible = true }.set(null, null)
        online()
        ConfigManager.getConfig()
        idleMainUntil { ConfigManager.getConfig().enableBranchSDK }
        ApplicationComponentManager::class.java.getDeclaredField("component").apply { isAccessible = true }.set(app.componentManager, null)
    }

    /**
     * L6: a signed-in user's launch opens home with its five tabs and no loading dialog left over it (the consent prompt
     * shows one and dismisses it at once); tapping a tab selects it and shows its page.
     */
    @Test
    fun homeShowsFiveTabsAndATapSwitchesThePage() {
        AppStart.pointAtServer(fixture)
        FlipboardManager.instance.switchUser(UserSession(fixture.signUp("home@example.com", "Home")))
        FlipboardManager.instance.clearFirstLaunch()
        val intent = launchIntent()
        assertEquals(HomeCarouselActivity::class.java.name, intent.component!!.className)
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        idleMainUntil(1_000) { false }
        assertEquals(emptyList<Any>(), home.supportFragmentManager.fragments.filterIsInstance<LoadingDialogFragment>())
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        val flipper = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
        val icons = (0 until tabs.childCount).map { tabs.getChildAt(it).findViewById<View>(R.id.bottom_nav_view_icon) }
        assertEquals(listOf("Home", "Following", "Search", "Notifications", "Profile"), icons.map { it.contentDescription.toString() })
        assertEquals(listOf(true, false, false, false, false), icons.map { it.isSelected })
        assertEquals(0, flipper.displayedChild)

        tabs.getChildAt(2).performClick()
        assertEquals(2, flipper.displayedChild)
        assertEquals(listOf(false, false, true, false, false), icons.map { it.isSelected })
        assertEquals("bottom_nav_page_search", home.screenName)
    }

    /** L6: a launch opens home and, over it, the group-magazines intro (full screen) once: the next launch doesn't show it. */
    @Test
    fun launchShowsTheGroupMagazinesIntroOnce() {
        AppStart.pointAtServer(fixture)
        FlipboardManager.instance.switchUser(UserSession(fixture.signUp("intro@example.com", "Intro")))
        FlipboardManager.instance.clearFirstLaunch()
        UserCommSeenStore.setSeenUserComm("launch_group_magazines", false) // the seen mark outlives a test (first prefs kept)
        // consent can't be stored here (its service is unreachable), so every launch would ask for it first: it's off, as where it doesn't apply
        val consent = listOf("pref_key_override_enable_ccpa_consent", "pref_key_override_enable_gdpr_consent")
        consent.forEach { SettingsPrefs.getGlobalSharedPrefs().edit().putString(it, "2").commit() }
        fun introOfALaunch(): Intent? {
            val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, launchIntent()).setup().get()
            idleMainUntil(2_000) { false }
            return generateSequence { shadowOf(home).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .firstOrNull { it.component?.className == EduFullScreenActivity::class.java.name }
        }
        val intro = Robolectric.buildActivity(EduFullScreenActivity::class.java, introOfALaunch()!!).setup().get()
        assertTrue(AppStart.visibleTexts(intro.window.decorView).toString(), "Introducing your topic groups" in AppStart.visibleTexts(intro.window.decorView))
        assertEquals(null, introOfALaunch())
        consent.forEach { SettingsPrefs.getGlobalSharedPrefs().edit().remove(it).commit() }
    }

    /** L6: home's carousel pages are the user's favourites on the server; removing one in the edit-home sheet removes it there and from the carousel. */
    @Test
    fun homeCarouselShowsFavouritesAndEditHomeRemovesOne() {
        AppStart.pointAtServer(fixture)
        val uid = fixture.signUp("fav@example.com", "Fav")
        listOf("Science", "Travel").forEach { seedTopic("flipboard/topic%2F${it.lowercase()}", it) }
        fixture.post("/v1/userstate/addCarouselFavorites/$uid", mapOf("sections" to "flipboard/topic%2Fscience"))
        fixture.post("/v1/userstate/addCarouselFavorites/$uid", mapOf("sections" to "flipboard/topic%2Ftravel"))
        val home = openHomeSignedIn("fav@example.com")
        val carousel = home.findViewById<ViewPager>(R.id.home_carousel_viewpager).adapter as BoardCarouselAdapter
        idleMainUntil { carousel.count == 4 }
        assertEquals(listOf("SCIENCE", "TRAVEL"), (1..2).map { carousel.getTitle(it).toString() })

        home.findViewById<View>(R.id.home_carousel_header_edit_home).performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        idleMainUntil { all(sheet).any { it is TextView && it.text.toString() == "Travel" } }
        val travelRow = all(sheet).filterIsInstance<FavoritesReorderItemView>().first { it.titleTextView.text.toString() == "Travel" }
        travelRow.removeButton.performClick()
        idleMainUntil(2_000) { false }
        val confirm = (home.supportFragmentManager.findFragmentByTag("remove_from_home") as AlertDialogFragment).dialog as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainUntil { carousel.count == 3 }
        assertEquals("SCIENCE", carousel.getTitle(1).toString())
        assertEquals(listOf("flipboard/topic%2Fscience"), fixture.call(Request.Builder()
            .url(fixture.server.baseUrl() + "/v1/userstate/getCarouselFavorites/$uid").build())["results"].asJsonArray.map { it.asJsonObject["remoteid"].asString })
    }

    /** L6: on the carousel's last page, tapping a recommended topic creates a board from it on the server and adds it to home. */
    @Test
    fun createABoardFromARecommendedTopic() {
        AppStart.pointAtServer(fixture)
        val uid = fixture.signUp("board@example.com", "Board")
        seedTopic("flipboard/topic%2Fscience", "Science")
        val home = openHomeSignedIn("board@example.com")
        val pager = home.findViewById<ViewPager>(R.id.home_carousel_viewpager)
        val carousel = pager.adapter as BoardCarouselAdapter
        idleMainUntil { all(pager).any { it is TextView && it.text.toString() == "Science" } }
        assertEquals(2, carousel.count)

        var row: View = all(pager).first { it is TextView && it.text.toString() == "Science" }
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        idleMainUntil { carousel.count == 3 }
        assertEquals("SCIENCE", carousel.getTitle(1).toString())
        val favorites = fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/v1/userstate/getCarouselFavorites/$uid").build())["results"].asJsonArray
        assertEquals(listOf("board" to "flipboard/topic%2Fscience"), favorites.map { it.asJsonObject["feedType"].asString to it.asJsonObject["rootTopic"].asJsonObject["remoteid"].asString })
    }

    /** L6 rules: the notifications tab shows its dot while the user has unread notifications; Back from another tab returns to home, and on home's first page, at its top, leaves. */
    @Test
    fun unreadDotAndBackReturnsHome() {
        AppStart.pointAtServer(fixture)
        FlipboardManager.instance.switchUser(UserSession(fixture.signUp("dot@example.com", "Dot")))
        FlipboardManager.instance.clearFirstLaunch()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, launchIntent()).setup().get()
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        val dot = tabs.getChildAt(3).findViewById<View>(R.id.bottom_nav_view_dot)
        FlipboardManager.instance.currentUser.setUnreadNotificationCount(2)
        idleMainUntil { dot.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, dot.visibility)
        FlipboardManager.instance.currentUser.setUnreadNotificationCount(0)
        idleMainUntil { dot.visibility == View.GONE }
        assertEquals(View.GONE, dot.visibility)

        val flipper = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
        tabs.getChildAt(4).performClick()
        assertEquals(4, flipper.displayedChild)
        @Suppress("DEPRECATION") home.onBackPressed()
        assertEquals(0, flipper.displayedChild)
        assertFalse(home.isFinishing)
        @Suppress("DEPRECATION") home.onBackPressed() // home's first page, at its top: Back leaves
        assertTrue(home.isFinishing)
    }

    /**
     * Signs [email] in through the app's sign-in, ends first launch and opens home as a launch does. The favorites
     * cache is emptied first: it keeps the first application's prefs in a static, so it outlives a test.
     */
    private fun openHomeSignedIn(email: String): HomeCarouselActivity {
        FavoritesManager.clearFavorites()
        assertTrue(AppStart.signIn(email, "pw123456"))
        FlipboardManager.instance.clearFirstLaunch()
        return Robolectric.buildActivity(HomeCarouselActivity::class.java, launchIntent()).setup().get()
    }

    /** Starts LaunchActivity as the launcher does; answers the intent it started. */
    private fun launchIntent(): Intent {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        idleMainUntil(2_000) { false }
        return shadowOf(launch).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity!!
    }

    /** Seeds a topic section (no items) on the server. */
    private fun seedTopic(id: String, title: String) {
        fixture.seedSection(id, """{"title":"$title","feedType":"topic","items":[]}""")
    }

    /** Launches as the launcher does, opens the cover it routes to and taps Continue; answers the intent it starts. */
    private fun pickerIntentFromCover(): Intent {
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, launchIntent()).setup().get()
        var button: View = findText(cover.window.decorView, "Continue")!!
        while (!button.hasOnClickListeners()) button = button.parent as View
        button.performClick()
        return shadowOf(cover).nextStartedActivity
    }

    /** The visible topic tags the picker's list shows, top to bottom. */
    private fun tags(activity: Activity): List<TopicTagView> = all(activity.window.decorView).filterIsInstance<TopicTagView>()
        .filter { it.visibility == View.VISIBLE && !it.text.isNullOrEmpty() }

    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun findText(view: View, text: String): View? =
        all(view).firstOrNull { it is TextView && it.text.toString() == text }
}
