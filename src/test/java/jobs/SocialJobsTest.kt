package jobs

import flipboard.activities.AboutActivity
import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import dialogs.AlertDialogFragment
import flipboard.activities.SectionActivity
import android.net.Uri
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardUrlHandler
import flipboard.sharepackages.SharePackage
import share.ShareHelper
import org.robolectric.shadows.ShadowDialog
import android.content.Intent
import android.view.View
import android.view.MenuItem
import android.widget.ListView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import org.robolectric.android.controller.ActivityController
import flipboard.activities.FlipComposeActivity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModelProvider
import app.commentary.CommentTab
import com.flipboard.commentary.CommentaryViewModel
import com.flipboard.composeMigration.ComposeBridgeActivity
import com.flipboard.composeMigration.createCommentaryIntent
import com.flipboard.mentions.MentionsViewModel
import app.mentions.MentionsRepositoryFactory
import flipboard.gui.FLMentionEditText
import kotlinx.coroutines.runBlocking
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.ShareToMagazineSheet
import android.widget.TextView
import flipboard.activities.CommentsActivity
import app.startup.MagazineActions
import flipboard.galleNex.CreateCustomMagazineActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import res.ViewIds
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialActions
import network.FlapServerFixture
import network.idleMainUntil
import network.online
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.service.SettingsPrefs
import org.robolectric.annotation.Config
import flipboard.activities.DetailActivity
import app.startup.IntentNavigator
import app.zentafen.ZentaFenDialog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.AppStart

/** Jobs S1-S12 (comments, likes, flips, follows, magazines) run through the app against the local FlapServer. */
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    private val fixture = FlapServerFixture()

    @After
    fun stop() = fixture.stop()

    /** Signs a user in and loads the science topic (seeded with one item) through FeedUpdater. */
    private fun signedInWithItem(): Pair<String, Section> {
        pointAtServer()
        val uid = logIn("reader@example.com", "Reader")
        fixture.seedSection("flipboard/topic%2Fscience", """[{"id":"comet-1","socialId":"comet-1","title":"Comet seen at dawn","sourceURL":"https://example.com/comet",
            "type":"post","canLike":true,"canReply":true,"canShare":true}]""")
        val section = Section("flipboard/topic%2Fscience", null, "Science", "flipboard", null, false)
        FeedUpdater.refreshSection(section, false)
        idleMainUntil { section.items.isNotEmpty() && !section.isFetching }
        return uid to section
    }

    /**
     * AppStart.pointAtServer, plus the same setting in this test's application's "flipboard_settings": SettingsPrefs
     * keeps the first application's prefs object in a static, while the injected clients read the current one.
     */
    private fun pointAtServer() {
        AppStart.pointAtServer(fixture)
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", android.content.Context.MODE_PRIVATE).edit()
            .putString("pref_key_flap_base_url_override", fixture.server.baseUrl()).commit()
    }

    /** Has the app read the server's config.json, as a start against the server does (ConfigManager keeps what an earlier test read). */
    private fun readServedConfig() {
        online()
        FlipboardManager.instance.getRemoteCache("config.json").forceRefresh()
        idleMainUntil { ConfigManager.getConfig().appDownloadUrlForShareItem != null }
    }

    /** Signs a user up on the server, logs in with the app's login call and FlipboardManager.loginUser; answers the uid. */
    private fun logIn(email: String, name: String): String {
        val uid = fixture.signUp(email, name)
        val info = FlipboardManager.instance.flapClient.api.login(email, email, "pw123456", null, "flipboard", null).blockingFirst()
        var done = false
        FlipboardManager.instance.loginUser(info) { _, _, _ -> done = true }
        idleMainUntil { done }
        assertEquals(uid, FlipboardManager.instance.currentUser.uid)
        assertFalse(FlipboardManager.instance.currentUser.isLoggedOut)
        return uid
    }

    /** S4: liking an item through SocialActions.submitLike makes the server hold the user's like. */
    @Test
    fun likeIsHeldByServer() {
        val (uid, section) = signedInWithItem()
        val item: FeedItem = section.items.first()
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        SocialActions.submitLike(activity, section, item, "test", null)
        idleMainUntil { item.isLiked() }
        val held = fixture.get("/v1/social/likes/$uid?oid=${item.socialActivityId}")["items"].asJsonArray[0].asJsonObject
        assertEquals(1, held["likeCount"].asInt)
        assertEquals(uid, held["commentary"].asJsonArray[0].asJsonObject["userid"].asString)
        assertTrue(item.isLiked())
    }

    /** S7: tapping Follow on another user's profile FollowButton makes the server list the user as a follower. */
    @Test
    fun followButtonFollowsProfileOnServer() {
        pointAtServer()
        val author = fixture.signUp("author@example.com", "Author")
        val uid = logIn("reader@example.com", "Reader")
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val profile = Section("flipboard/user%2F$author", "profile", "Author", "flipboard", null, false)
        profile.tocSectionForEdit.userid = author
        val button = FollowButton(activity).apply { setSection(profile) }
        button.findViewById<View>(ViewIds.follow_button_text).performClick()
        val followers = { fixture.get("/v1/social/followers/$uid?serviceUserid=$author")["items"].asJsonArray }
        idleMainUntil { followers().size() > 0 }
        assertEquals(uid, followers()[0].asJsonObject["userid"].asString)
        assertTrue(profile.tocSection.isFollowingAuthor)
    }

    /**
     * S7: following a topic with its FollowButton opens the topic's personalize sheet; a topic picked there and Done make a
     * board of them on the server, and the topic's tip is offered: its Take me Home adds the topic to home on the server.
     */
    @Test
    fun followingATopicOffersItsAddToHomeTip() {
        pointAtServer()
        val uid = logIn("reader@example.com", "Reader")
        online()
        listOf("Science", "Astronomy").forEach { fixture.seedSection("flipboard/topic%2F${it.lowercase()}", """{"title":"$it","feedType":"topic","items":[]}""") }
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        FollowButton(activity).apply { setSection(Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false)) }
            .findViewById<View>(ViewIds.follow_button_text).performClick()
        fun views(v: View?): List<View> = listOfNotNull(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val astronomy = { views(activity.bottomSheetLayout.sheetView).firstOrNull { it is TextView && it.text.endsWith("ASTRONOMY") } }
        idleMainUntil { astronomy() != null }
        astronomy()!!.performClick()
        activity.bottomSheetLayout.sheetView.findViewById<View>(ViewIds.topic_customize_done).performClick()
        val tip = { ShadowDialog.getLatestDialog() as? AlertDialog }
        idleMainUntil { tip()?.isShowing == true }
        assertNotNull(views(tip()!!.window!!.decorView).firstOrNull { it is TextView && it.text.toString() == "YOUR TOPIC HAS BEEN PERSONALIZED" })

        tip()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val home = { fixture.get("/v1/userstate/getCarouselFavorites/$uid")["results"].asJsonArray.map { it.asJsonObject["remoteid"].asString } }
        idleMainUntil { home().isNotEmpty() }
        assertEquals(listOf("flipboard/topic%2Fscience"), home())
        assertEquals(listOf(listOf("flipboard/topic%2Fastronomy", "flipboard/topic%2Fscience")), fixture.get("/v1/flipboard/boards/$uid")["results"]
            .asJsonArray.map { b -> b.asJsonObject["subsections"].asJsonArray.map { it.asJsonObject["remoteid"].asString } })
    }

    /** Creates a magazine through CreateCustomMagazineActivity (title typed, private toggled if asked, Create tapped); answers the activity. */
    private fun createMagazine(title: String, isPrivate: Boolean = false): CreateCustomMagazineActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CreateCustomMagazineActivity::class.java)
            .putExtra("magazine_type", CreateCustomMagazineActivity.MagazineType.Magazine.key)
        val activity = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, intent).setup().get()
        activity.titleView.setText(title)
        if (isPrivate) activity.findViewById<View>(ViewIds.privacy_toggle).performClick()
        activity.findViewById<View>(ViewIds.create_button).performClick()
        idleMainUntil { activity.isFinishing && FlipboardManager.instance.currentUser.magazines.any { it.title == title } }
        return activity
    }

    private fun magazineTitles(uid: String) =
        fixture.get("/v1/curator/magazines/$uid")["magazines"].asJsonArray.map { it.asJsonObject["title"].asString }

    /** S11: creating a magazine in CreateCustomMagazineActivity makes it on the server and in the user's magazines. */
    @Test
    fun createMagazineIsHeldByServer() {
        pointAtServer()
        val uid = logIn("curator@example.com", "Curator")
        val activity = createMagazine("Night Sky")
        assertEquals(listOf("Night Sky"), magazineTitles(uid))
        assertEquals(listOf("Night Sky"), FlipboardManager.instance.currentUser.magazines.map { it.title })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** S12: MagazineActions.deleteMagazine removes the magazine from the server and from the user. */
    @Test
    fun deleteMagazineRemovesItFromServer() {
        pointAtServer()
        val uid = logIn("curator@example.com", "Curator")
        createMagazine("Night Sky")
        val magazine = FlipboardManager.instance.currentUser.magazines.single()
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        MagazineActions.deleteMagazine(activity, magazine.magazineTarget ?: magazine.remoteid)
        idleMainUntil { FlipboardManager.instance.currentUser.magazines.isEmpty() }
        assertEquals(emptyList<String>(), magazineTitles(uid))
        assertTrue(FlipboardManager.instance.currentUser.magazines.isEmpty())
    }

    /**
     * S12: a group magazine created through its link from home comes back to home, which opens the invite share: it names
     * the owner and links the magazine (a short link the server lengthens to it).
     */
    @Test
    fun newGroupMagazineInviteNamesOwnerAndLinksIt() {
        pointAtServer()
        logIn("curator@example.com", "Curator")
        FlipboardManager.instance.clearFirstLaunch()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        FlipboardUrlHandler.handleUrl(home, Uri.parse("flipboard://showCreateGroupMagazine"), "test", Intent().putExtra("extra_origin_section_id", "home"))
        val create = shadowOf(home).nextStartedActivity
        val activity = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, create).setup().get()
        activity.titleView.setText("Hikers")
        activity.findViewById<View>(ViewIds.create_button).performClick()
        idleMainUntil { activity.isFinishing }
        shadowOf(home).receiveResult(create, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        assertInviteShared(home, "Hikers")
    }

    /** S12: the same link opened from outside the app (the link activity, which finishes at once) opens magazine creation. */
    @Test
    fun groupMagazineLinkFromOutsideOpensCreation() {
        pointAtServer()
        logIn("curator@example.com", "Curator")
        val link = Robolectric.buildActivity(FlipboardUrlHandler::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showCreateGroupMagazine"))).create().get()
        val started = generateSequence { shadowOf(link).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), CreateCustomMagazineActivity::class.java.name in started)
    }

    /** The page a short link of the server stands for (other links as they are). */
    private fun lengthen(link: String?) = if (link?.startsWith("https://flip.it/") != true) link
        else fixture.post("/v1/social/lengthenURL/0", mapOf("url" to link))["result"].asJsonObject["url"].asString

    /** [activity] has opened the invite share of the user's one magazine, [title]: it names the owner, Curator, and links the magazine. */
    private fun assertInviteShared(activity: Activity, title: String) {
        var chooser: Intent? = null
        idleMainUntil { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        val invite = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Curator invited you to contribute to \"$title\"", invite.getStringExtra(Intent.EXTRA_SUBJECT))
        val link = Regex("https://flip.it/\\w+").find(invite.getStringExtra(Intent.EXTRA_TEXT)!!)!!.value
        assertEquals(FlipboardManager.instance.currentUser.magazines.single().remoteid, lengthen(link))
    }

    /** The texts of the comments the server holds on an item. */
    private fun commentTexts(uid: String, oid: String) = fixture.get("/v1/social/comments/$uid?oid=$oid")["items"].asJsonArray
        .flatMap { it.asJsonObject["commentary"].asJsonArray }.map { it.asJsonObject["text"].asString }

    /** S1: a comment typed in CommentsActivity and sent is held by the server on the item. */
    @Test
    fun commentsActivityPostsComment() {
        val (uid, section) = signedInWithItem()
        val item = section.items.first()
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(CommentsActivity::class.java,
            CommentsActivity.createIntent(app, section, item, "test", false)).setup().get()
        activity.findViewById<TextView>(ViewIds.comment_input).setText("Bright tail tonight")
        activity.findViewById<View>(ViewIds.send_button).performClick()
        idleMainUntil { commentTexts(uid, item.socialActivityId!!).isNotEmpty() }
        assertEquals(listOf("Bright tail tonight"), commentTexts(uid, item.socialActivityId!!))
    }

    /** The first visible view showing [text] under [root], walked up to its clickable ancestor. */
    private fun clickableWithText(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) {
            var v: View = root
            while (!v.isClickable && v.parent is View) v = v.parent as View
            return v
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) clickableWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** S5: picking a magazine in ShareToMagazineSheet flips the item, with its caption, into that magazine on the server. */
    @Test
    fun shareToMagazineSheetFlipsItem() {
        val (uid, section) = signedInWithItem()
        createMagazine("Night Sky")
        val magazine = FlipboardManager.instance.currentUser.magazines.single()
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        var dismissed = false
        val sheet = ShareToMagazineSheet(activity, section, section.items.first(), "Look up", "test", { dismissed = true }, true)
        activity.addContentView(sheet.view, ViewGroup.LayoutParams(1000, 1800))
        idleMainUntil(3000) { clickableWithText(sheet.view, "Night Sky") != null }
        clickableWithText(sheet.view, "Night Sky")!!.performClick()
        val flipped = { fixture.feed(uid, magazine.remoteid).map { it["title"]?.asString } }
        idleMainUntil { flipped().isNotEmpty() }
        assertEquals(listOf("Comet seen at dawn"), flipped())
        assertTrue(dismissed)
    }

    /** S3: a user found by MentionsRepository and mentioned in the comment composer is sent with the comment as a link. */
    @Test
    fun mentionFoundAndSentWithComment() {
        val author = fixture.signUp("lee@example.com", "Author Lee")
        val (uid, section) = signedInWithItem()
        val target = runBlocking { MentionsRepositoryFactory.create(fixture.api(fixture.userInfo(uid))).searchMentions("Lee") }.single()
        assertEquals("flipboard/user%2F$author", target.targetId)
        val item = section.items.first()
        val activity = Robolectric.buildActivity(CommentsActivity::class.java,
            CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), section, item, "test", false)).setup().get()
        val input = activity.findViewById<FLMentionEditText>(ViewIds.comment_input)
        input.setText("Thanks ")
        input.addMention(target.targetId, target.name)
        activity.findViewById<View>(ViewIds.send_button).performClick()
        val comments = { fixture.get("/v1/social/comments/$uid?oid=${item.socialActivityId}")["items"].asJsonArray
            .flatMap { it.asJsonObject["commentary"].asJsonArray }.map { it.asJsonObject } }
        idleMainUntil { comments().isNotEmpty() }
        val comment = comments().single()
        assertEquals("Thanks @Author Lee", comment["text"].asString)
        val link = comment["sectionLinks"].asJsonArray.single().asJsonObject
        assertEquals(target.targetId, link["id"].asString)
        assertEquals("[7,11]", link["textLoc"].toString())
    }

    /** S2: a comment entered in the Compose commentary sheet (ComposeBridgeActivity) and submitted is held by the server. */
    @Test
    fun composeCommentarySheetPostsComment() {
        val (uid, section) = signedInWithItem()
        val item = section.items.first()
        FlipboardManager.instance.currentUser.addPendingSection(section) // an opened section the user doesn't follow
        val intent = ComposeBridgeActivity.createCommentaryIntent(RuntimeEnvironment.getApplication(), item, section,
            CommentTab.COMMENTS, true, false, "test")
        val activity = Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
        val commentary = ViewModelProvider(activity)[CommentaryViewModel::class.java]
        val mentions = ViewModelProvider(activity)[MentionsViewModel::class.java]
        mentions.onMentionInputTextUpdated(TextFieldValue("Clear skies tonight"))
        var completed = false
        commentary.addCommentWithLogin(activity, mentions.getMentionsStringState().value, false) { completed = true }
        idleMainUntil { completed }
        assertEquals(listOf("Clear skies tonight"), commentTexts(uid, item.socialActivityId!!))
        idleMainUntil { commentary.commentCount.value == 1 }
        assertEquals(1, commentary.commentCount.value)
    }

    /**
     * S10 (tablet, with the magazine info sheet and subscriptions on in Labs): tapping the title arrow of the user's magazine
     * in its section opens the magazine info dialog on that magazine; its notifications row subscribes the user to it on the server.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun magazineInfoNotificationsToggleSubscribes() {
        pointAtServer()
        val uid = logIn("curator@example.com", "Curator")
        createMagazine("Night Sky")
        val magazine = FlipboardManager.instance.currentUser.magazines.single()
        fixture.post("/v1/social/compose/$uid", mapOf("url" to "https://example.com/comet", "message" to "Look up", "target" to magazine.magazineTarget!!))
        SettingsPrefs.getGlobalSharedPrefs().edit().putBoolean("pref_key_enable_venetia_magazine_info_sheet", true)
            .putBoolean("pref_key_enable_venetia_magazine_subscriptions", true).commit()
        // the magazine's section, as the app makes it when it opens one of the user's magazines
        FlipboardManager.instance.currentUser.getOrCreateSectionFromParts(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)
        // opened from within the app: FlipboardActivity.startActivity marks the intent so
        val activity = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            magazine.remoteid, "test").putExtra(FlipboardActivity.EXTRA_LAUNCHED_BY_FLIPBOARD, true)).setup().get()
        tapTabletTitleArrow(activity)
        infoDialogSubscribes(activity, "Magazine Info", uid, "NIGHT SKY")
    }

    /** The magazine info dialog (fragment [tag]) shows [texts]; its notifications row subscribes [uid] to Night Sky on the server. */
    private fun infoDialogSubscribes(activity: SectionActivity, tag: String, uid: String, vararg texts: String) {
        idleMainUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        val root = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog().window!!.decorView
        idleFrames { texts.all { node(root, it) != null } }
        texts.forEach { assertNotNull(node(root, it)) }
        click(root, "Notify me about new stories")
        val subscribed = { fixture.get("/v1/bellnotifications/subscriptions/$uid")["items"].asJsonArray.map { it.asJsonObject["title"].asString } }
        idleFrames { subscribed().isNotEmpty() }
        assertEquals(listOf("Night Sky"), subscribed())
    }

    /**
     * S10 (phone): the user's magazine shows its title in the bar; tapping it opens
     * the magazine's info (found by the magazine target the feed's metadata gave the section), with its owner, the user; its
     * notifications row subscribes the user to the magazine on the server.
     */
    @Test
    fun phoneMagazineTitleOpensMagazineInfo() {
        pointAtServer()
        val uid = logIn("curator@example.com", "Curator")
        createMagazine("Night Sky")
        SettingsPrefs.getGlobalSharedPrefs().edit().putBoolean("pref_key_enable_venetia_magazine_subscriptions", true).commit()
        val activity = tapPhoneMagazineTitle(FlipboardManager.instance.currentUser.magazines.single().remoteid)
        infoDialogSubscribes(activity, "magazine_info", uid, "NIGHT SKY", "Curator (you)")
    }

    /** Opens the user's magazine [remoteId] by its id from within the app, six stories in it. */
    private fun openMagazine(remoteId: String): SectionActivity = magazineScreen(remoteId).get()

    /** The controller of the screen [openMagazine] opens. */
    private fun magazineScreen(remoteId: String): ActivityController<SectionActivity> {
        fixture.seedSection(remoteId, (1..6).joinToString(",", "[", "]") { """{"title":"Star $it rises","sourceURL":"https://example.com/star$it","type":"post"}""" })
        return Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            remoteId, "test").putExtra(FlipboardActivity.EXTRA_LAUNCHED_BY_FLIPBOARD, true)).setup()
    }

    /** On a tablet, taps the title arrow of the section [activity] shows, once it shows. */
    private fun tapTabletTitleArrow(activity: SectionActivity) {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val arrow = { views(activity.window.decorView).firstOrNull { it.id == ViewIds.header_drop_arrow && it.hasOnClickListeners() } }
        idleMainUntil(15_000) { arrow() != null }
        arrow()!!.performClick()
    }

    /** Opens the user's magazine [remoteId] (six stories in it) by its id on a phone and taps the bar's title (it opens the magazine's info). */
    private fun tapPhoneMagazineTitle(remoteId: String): SectionActivity {
        val activity = openMagazine(remoteId)
        val feed = { activity.findViewById<RecyclerView>(ViewIds.recyclerView) }
        idleMainUntil(15_000) { (feed()?.childCount ?: 0) > 1 }
        val title = activity.findViewById<View>(ViewIds.package_action_bar_section_title)
        idleMainUntil { title.isShown }
        title.performClick()
        idleMainUntil { activity.supportFragmentManager.findFragmentByTag("magazine_info") != null }
        return activity
    }

    /** The window of the dialog fragment [tag] that [activity] shows. */
    private fun dialogRoot(activity: FlipboardActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog().window!!.decorView

    /** Opens FlipComposeActivity for the user's magazine [remoteId]. */
    private fun openComposer(remoteId: String): FlipComposeActivity = Robolectric.buildActivity(FlipComposeActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), FlipComposeActivity::class.java).putExtra("remoteId", remoteId)).setup().get()

    /** Writes [text] in [composer] and taps its Send. */
    private fun send(composer: FlipComposeActivity, text: String) {
        composer.findViewById<TextView>(ViewIds.flip_compose_edit_text).setText(text)
        composer.findViewById<View>(ViewIds.flip_compose_send).performClick()
    }

    /** S6: a post written in FlipComposeActivity for one of the user's magazines and sent lands in that magazine on the server. */
    @Test
    fun flipComposePostsIntoMagazine() {
        pointAtServer()
        val uid = logIn("curator@example.com", "Curator")
        createMagazine("Night Sky")
        val magazine = FlipboardManager.instance.currentUser.magazines.single()
        val activity = openComposer(magazine.remoteid)
        send(activity, "Orion rises at ten")
        val posted = { fixture.feed(uid, magazine.remoteid).map { it.toString() } }
        idleMainUntil { posted().isNotEmpty() }
        assertEquals(1, posted().size)
        assertTrue(posted()[0], posted()[0].contains("Orion rises at ten"))
    }

    /** S6 rules: a post the server refuses (its magazine was deleted elsewhere) leaves the composer open, with no success result. */
    @Test
    fun flipComposeRefusedStaysOpen() {
        pointAtServer()
        val uid = logIn("curator@example.com", "Curator")
        createMagazine("Night Sky")
        val magazine = FlipboardManager.instance.currentUser.magazines.single()
        val activity = openComposer(magazine.remoteid)
        fixture.post("/v1/curator/destroyMagazine/$uid", mapOf("target" to (magazine.magazineTarget ?: magazine.remoteid)))
        send(activity, "Orion rises at ten")
        idleMainUntil(3_000) { activity.isFinishing }
        assertFalse(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    /**
     * S6 rules: an image picked in the composer (its Cancel opens the image picker) and then removed there (Cancel again,
     * the picker backed out of) is not sent with the post.
     */
    @Test
    fun flipComposeRemovedImageIsNotSent() {
        pointAtServer()
        val uid = logIn("curator@example.com", "Curator")
        createMagazine("Night Sky")
        val magazine = FlipboardManager.instance.currentUser.magazines.single()
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(pick, android.content.pm.ResolveInfo()
            .apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "gallery"; name = "gallery.Pick" } })
        val composer = openComposer(magazine.remoteid)
        fun pickImage(data: Intent?) {
            composer.findViewById<View>(ViewIds.flip_compose_cancel).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150)) // the picker opens 100 ms later
            shadowOf(composer).receiveResult(shadowOf(composer).nextStartedActivity, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        }
        val png = java.io.File(composer.cacheDir, "orion.png")
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png.outputStream())
        pickImage(Intent().setData(Uri.fromFile(png)))
        idleMainUntil { composer.findViewById<flipboard.gui.FLMediaView>(ViewIds.flip_compose_preview).getDrawable() != null }
        pickImage(null)
        send(composer, "Orion rises at ten")
        val posted = { fixture.feed(uid, magazine.remoteid).map { it.toString() } }
        idleMainUntil { posted().isNotEmpty() }
        assertFalse(posted()[0], posted()[0].contains("http"))
    }

    /**
     * S6 rules: in a community group's composer, whose magazine comes from a fetch, a tap on the link control or Send
     * before that fetch has answered does nothing (no picker, no crash).
     */
    @Test
    fun communityComposerWaitsForItsMagazine() {
        pointAtServer()
        logIn("curator@example.com", "Curator")
        createMagazine("Night Sky")
        val target = FlipboardManager.instance.currentUser.magazines.single().magazineTarget
        val group = Section("flipboard/magazine%2F$target", Section.FEED_TYPE_COMMUNITY, "Night Sky", "flipboard", null, false)
        FlipboardManager.instance.currentUser.addPendingSection(group)
        val composer = Robolectric.buildActivity(FlipComposeActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            FlipComposeActivity::class.java).putExtra("remoteId", group.remoteId)).create().get()
        composer.findViewById<View>(ViewIds.social_icon_link).performClick()
        send(composer, "Orion rises at ten")
        assertNull(shadowOf(composer).nextStartedActivity)
    }

    /**
     * S10, S12 (phone): the user's magazine, opened by its id, is known as theirs from its feed: its info's Invite others
     * opens the invite share, Edit magazine saves a new title on the server, and Delete magazine, confirmed, removes the
     * magazine from the server.
     */
    @Test
    fun ownerMagazineInfoInvitesEditsAndDeletes() {
        pointAtServer()
        val uid = logIn("curator@example.com", "Curator")
        createMagazine("Night Sky")
        val activity = tapPhoneMagazineTitle(FlipboardManager.instance.currentUser.magazines.single().remoteid)
        val root = dialogRoot(activity, "magazine_info")
        // the contributors' header may be below the list's fold (under the notifications row)
        fun scroll(by: Float) = nodes(root).first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, by)
        scroll(2_000f)
        click(root, "Invite others")
        assertInviteShared(activity, "Night Sky")
        scroll(-2_000f)

        click(root, "Edit magazine")
        idleMainUntil { activity.supportFragmentManager.findFragmentByTag("edit_magazine") != null }
        val edit = dialogRoot(activity, "edit_magazine")
        type(edit, "Night Sky at Ten")
        idleFrames(1_000) { false }
        nodes(edit).filter { SemanticsActions.OnClick in it.config }[1].config[SemanticsActions.OnClick].action!!.invoke() // the top bar's check
        idleFrames { magazineTitles(uid) == listOf("Night Sky at Ten") }
        assertEquals(listOf("Night Sky at Ten"), magazineTitles(uid))

        click(root, "Delete magazine")
        idleMainUntil { activity.supportFragmentManager.findFragmentByTag("delete_magazine") != null }
        ((activity.supportFragmentManager.findFragmentByTag("delete_magazine") as AlertDialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainUntil { magazineTitles(uid).isEmpty() }
        assertEquals(emptyList<String>(), magazineTitles(uid))
    }

    /**
     * S10 (phone): a title typed in the Edit magazine dialog (the header overflow's entry) stays when the screen is rebuilt,
     * as on a rotation.
     */
    @Test
    fun editMagazineKeepsTypedTitleWhenRecreated() {
        pointAtServer()
        logIn("curator@example.com", "Curator")
        createMagazine("Night Sky")
        val screen = magazineScreen(FlipboardManager.instance.currentUser.magazines.single().remoteid)
        tapHeaderOverflow(screen.get(), "Edit magazine")
        idleMainUntil { screen.get().supportFragmentManager.findFragmentByTag("edit_magazine") != null }
        type(dialogRoot(screen.get(), "edit_magazine"), "Night Sky at Ten")
        idleFrames(1_000) { false }

        screen.recreate()
        val field = { nodes(dialogRoot(screen.get(), "edit_magazine")).first { SemanticsActions.SetText in it.config } }
        idleFrames(1_000) { false }
        assertEquals("Night Sky at Ten", field().config[SemanticsProperties.EditableText].text)
    }

    /**
     * S6 (phone): the user's magazine, opened by its id, knows its owner from its feed, so its header offers compose; a post
     * written in the flip composer it opens lands in the magazine on the server.
     */
    @Test
    fun magazineComposeButtonPostsIntoIt() {
        pointAtServer()
        val uid = logIn("curator@example.com", "Curator")
        createMagazine("Night Sky", isPrivate = true)
        val magazine = FlipboardManager.instance.currentUser.magazines.single()
        val activity = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.createIntent(RuntimeEnvironment.getApplication(), magazine.remoteid, "test")).setup().get()
        val compose = { activity.findViewById<View>(ViewIds.package_action_bar_flip_compose_button) }
        idleMainUntil(15_000) { compose()?.isShown == true }
        compose().performClick()
        idleMainUntil { activity.supportFragmentManager.findFragmentByTag("flip_compose") != null }
        val root = dialogRoot(activity, "flip_compose")
        type(root, "Orion rises at ten")
        click(root, "Flip")
        val posted = { fixture.feed(uid, magazine.remoteid).map { it.toString() } }
        idleFrames { posted().isNotEmpty() }
        assertTrue(posted().toString(), posted().single().contains("Orion rises at ten"))
    }

    /** Opens the overflow of [activity]'s section header (once it shows) and taps its entry [title]. */
    private fun tapHeaderOverflow(activity: SectionActivity, title: String) {
        val overflow = { activity.findViewById<View>(ViewIds.package_action_bar_overflow_button) }
        idleMainUntil(15_000) { overflow()?.isShown == true }
        overflow().performClick()
        fun findList(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }
        val items = findList(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        val titles = (0 until items.adapter.count).map { (items.adapter.getItem(it) as MenuItem).title.toString() }
        items.performItemClick(null, titles.indexOf(title).also { assertTrue(titles.toString(), it >= 0) }, 0)
    }

    /**
     * S12 (phone): the header overflow's Share of the user's magazine opens the share sheet with the magazine's short link;
     * by mail, the text ends with the served config's download link for magazines.
     */
    @Test
    fun phoneMagazineOverflowSharesItsLink() {
        pointAtServer()
        readServedConfig()
        logIn("curator@example.com", "Curator")
        createMagazine("Night Sky")
        val magazine = FlipboardManager.instance.currentUser.magazines.single()
        val activity = openMagazine(magazine.remoteid)
        tapHeaderOverflow(activity, "Share")
        val mail = AppStart.shareTo(activity, "Mail").getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
        assertTrue(mail, mail.endsWith("https://share.example/app/magazine"))
        assertEquals(magazine.remoteid, lengthen(Regex("https://flip.it/\\w+").find(mail)!!.value))
    }

    /**
     * S12 (tablet): the title of the user's magazine opens its section switcher, whose Add contributors row opens the
     * invite share naming the owner with the magazine's link.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun tabletSwitcherAddContributorsSharesTheInvite() {
        pointAtServer()
        logIn("curator@example.com", "Curator")
        createMagazine("Night Sky")
        val activity = openMagazine(FlipboardManager.instance.currentUser.magazines.single().remoteid)
        tapTabletTitleArrow(activity)
        val row = { ShadowDialog.getLatestDialog()?.window?.decorView?.let { clickableWithText(it, "Add contributors") } }
        idleMainUntil { row() != null }
        row()!!.performClick()
        assertInviteShared(activity, "Night Sky")
    }

    /**
     * S4 (phone): another user's profile, opened by its id, knows its owner from its feed; its header's overflow offers
     * Block, and confirming it makes the server hold the block.
     */
    @Test
    fun profileOverflowBlocksItsOwner() {
        pointAtServer()
        val author = fixture.signUp("author@example.com", "Author")
        val uid = logIn("reader@example.com", "Reader")
        val profile = "flipboard/user%2F$author"
        fixture.seedSection(profile, """{"title":"Author","feedType":"profile","items":[{"title":"Comet seen at dawn","sourceURL":"https://example.com/comet","type":"post"}]}""")
        val activity = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.createIntent(RuntimeEnvironment.getApplication(), profile, "test")).setup().get()
        tapHeaderOverflow(activity, "Block Author")
        idleMainUntil { activity.supportFragmentManager.findFragmentByTag("block") != null }
        ((activity.supportFragmentManager.findFragmentByTag("block") as AlertDialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val blocked = { fixture.get("/v1/social/blocks/$uid")["items"].asJsonArray.map { it.asJsonObject["userID"].asString } }
        idleMainUntil { blocked().isNotEmpty() }
        assertEquals(listOf(author), blocked())
    }

    /**
     * S4: in the section's feed, the item's overflow -> Report -> Spam opens the flag dialog; Cancel there sends nothing
     * and Report makes the server hold the flag, while the feed stays open.
     */
    @Test
    fun reportFromItemOverflowFlagsItem() {
        pointAtServer()
        val uid = logIn("reader@example.com", "Reader")
        fixture.seedSection("flipboard/topic%2Fscience", """[{"id":"comet-1","title":"Comet seen at dawn","sourceURL":"https://example.com/comet",
            "webUrl":"https://example.com/comet","type":"post"}]""")
        val feed = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic%2Fscience", "test")).setup().get()
        fun flagDialog(): AlertDialog {
            fun overflow(v: View): View? = v.takeIf { it.id == ViewIds.actionBarOverflow && it.isShown }
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { overflow(g.getChildAt(it)) } }
            idleMainUntil(15_000) { overflow(feed.window.decorView) != null }
            overflow(feed.window.decorView)!!.performClick()
            clickableWithText(ShadowDialog.getLatestDialog().window!!.decorView, "Report")!!.performClick()
            clickableWithText(ShadowDialog.getLatestDialog().window!!.decorView, "Spam")!!.performClick()
            idleMainUntil(2_000) { feed.supportFragmentManager.findFragmentByTag("flag") != null }
            return (feed.supportFragmentManager.findFragmentByTag("flag") as AlertDialogFragment).dialog as AlertDialog
        }
        val flags = { fixture.get("/test/flags")["flags"].asJsonObject }

        flagDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleMainUntil(1_000) { false }
        assertEquals(0, flags().size())
        flagDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainUntil { flags().size() > 0 }
        assertEquals("""{"$uid comet-1":"spam"}""", flags().toString())
        assertFalse(feed.isFinishing)
    }

    /**
     * S4: in the section's feed, the item's share button opens the share sheet; picking a chat app shares the title with
     * the item's link, and a mail app the excerpt with it under Read on the web, ending with the served config's download
     * link for items. The item's links (its own and its
     * preview; a share with its section takes whichever of them and the section's link comes first) are short links of
     * the server.
     */
    @Test
    fun shareFromFeedCarriesTheItemsLink() {
        pointAtServer()
        readServedConfig()
        logIn("reader@example.com", "Reader")
        fixture.seedSection("flipboard/topic%2Fscience", """[{"id":"comet-1","title":"Comet seen at dawn","sourceURL":"https://example.com/comet",
            "webUrl":"https://example.com/comet","type":"post","canShareLink":true,"excerptText":"A comet rose."}]""")
        val feed = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic%2Fscience", "test")).setup().get()
        fun shareTo(app: String): String {
            fun button(v: View): View? = v.takeIf { it.id == ViewIds.actionBarShare && it.isShown }
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it)) } }
            idleMainUntil(15_000) { button(feed.window.decorView) != null }
            button(feed.window.decorView)!!.performClick()
            return AppStart.shareTo(feed, app).getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
        }
        fun page(link: String?) = lengthen(link)
        val comet = "https://example.com/comet"

        assertEquals(comet, page(shareTo("Chat").removePrefix("Comet seen at dawn\n\n")))
        val mail = shareTo("Mail")
        assertTrue(mail, mail.startsWith("A comet rose.\n\nRead on the web\n"))
        assertTrue(mail, mail.endsWith(": https://share.example/app/item\nhttps://share.example/app/item"))
        assertEquals(comet, page(mail.substringAfter("Read on the web\n").substringBefore("\n")))
        val item = FlipboardManager.instance.currentUser.findSectionById("flipboard/topic%2Fscience")!!.items.first()
        val links = ShareHelper.shortenLinks(feed, null, item).apply(SharePackage().apply { sourceURL = comet }).blockingFirst()
        assertTrue(links.shortURL, links.shortURL.startsWith("https://flip.it/"))
        assertEquals(listOf(comet, comet), listOf(page(links.shortURL), page(links.shortFlipboardPreviewUrl)))
    }

    /**
     * S6: the reader's Flip button opens the flip dialog; its caption row opens the caption step, and picking one of the
     * user's magazines then flips the item, with the caption, into it on the server (a private one: a public magazine
     * first asks the new user to verify their email).
     */
    @Test
    fun readerFlipButtonFlipsItemIntoMagazine() {
        pointAtServer()
        val uid = logIn("curator@example.com", "Curator")
        createMagazine("Night Sky", isPrivate = true)
        val magazine = FlipboardManager.instance.currentUser.magazines.single()
        fixture.seedSection("flipboard/topic%2Fscience", """[{"title":"Comet seen at dawn","sourceURL":"https://example.com/comet",
            "webUrl":"https://example.com/comet","type":"post"}]""")
        val section = FlipboardManager.instance.currentUser.getOrCreateSection("flipboard/topic%2Fscience")
        FeedUpdater.refreshSection(section, false)
        idleMainUntil { section.items.isNotEmpty() && !section.isFetching }
        online()
        val reader = Robolectric.buildActivity(DetailActivity::class.java,
            IntentNavigator.detailIntent(RuntimeEnvironment.getApplication(), section.items[0].id, section.remoteId, "test")).setup().get()

        click(reader.window.decorView, "Flip")
        idleMainUntil { reader.supportFragmentManager.findFragmentByTag("flip") != null }
        val root = (reader.supportFragmentManager.findFragmentByTag("flip") as ZentaFenDialog).requireDialog().window!!.decorView
        click(root, "Add a caption")
        idleFrames { node(root, "ADD A CAPTION") != null && node(root, "Night Sky") == null }
        assertNull(node(root, "Night Sky"))
        type(root, "Look up")
        click(root, "Flip")
        click(root, "Night Sky")
        val flipped = { fixture.feed(uid, magazine.remoteid).map { it["title"]?.asString } }
        idleFrames { flipped().isNotEmpty() && reader.supportFragmentManager.findFragmentByTag("flip") == null }
        assertEquals(listOf("Comet seen at dawn"), flipped())
        assertTrue(fixture.feed(uid, magazine.remoteid).toString().contains("Look up"))
        assertNull(reader.supportFragmentManager.findFragmentByTag("flip"))
    }

    /** S4 rules: submitLike asks for the opposite of the item's state, so a second tap unlikes on the server; an item without a social id sends nothing. */
    @Test
    fun secondLikeUnlikesAndItemWithoutOidIsIgnored() {
        val (uid, section) = signedInWithItem()
        val item = section.items.first()
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val oid = item.socialActivityId
        val likes = { fixture.get("/v1/social/likes/$uid?oid=$oid")["items"].asJsonArray[0].asJsonObject["likeCount"].asInt }
        SocialActions.submitLike(activity, section, item, "test", null)
        idleMainUntil { item.isLiked() }
        SocialActions.submitLike(activity, section, item, "test", null)
        idleMainUntil { !item.isLiked() }
        assertEquals(0, likes())
        assertFalse(item.isLiked())

        item.socialActivityId = null
        SocialActions.submitLike(activity, section, item, "test", null)
        idleMainUntil(1_000) { false }
        assertEquals(0, likes())
    }
}
