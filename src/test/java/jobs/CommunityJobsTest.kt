package jobs

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.community.GroupMembershipButton
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.AboutActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import network.FlapServerFixture
import network.idleMainUntil
import network.online
import okhttp3.Request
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.AppStart

/** Jobs S8 (community groups), S9 (find friends) and U4 (Mastodon/Pixelfed connect) run through the app against the local FlapServer. */
@RunWith(RobolectricTestRunner::class)
class CommunityJobsTest {
    private val fixture = FlapServerFixture()
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /** Signs a user up (with an avatar) on the server and logs in with the app's login call and FlipboardManager.loginUser; answers the uid. */
    private fun logIn(email: String, name: String): String {
        val uid = fixture.post("/v1/flipboard/connect/0", mapOf("email" to email, "realName" to name, "password" to "pw123456",
            "image" to "${fixture.server.baseUrl()}/img/$name.png"))["userid"].asString
        val info = FlipboardManager.instance.flapClient.api.login(email, email, "pw123456", null, "flipboard", null).blockingFirst()
        var done = false
        FlipboardManager.instance.loginUser(info) { _, _, _ -> done = true }
        idleMainUntil { done }
        assertEquals(uid, FlipboardManager.instance.currentUser.uid)
        return uid
    }

    /** The first visible view under [root] showing [text]. */
    private fun withText(root: View, text: String): TextView? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) withText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** A magazine made on the server by [owner]; answers its target. */
    private fun groupMagazine(owner: String, title: String): String =
        fixture.post("/v1/curator/createMagazine/$owner", mapOf("title" to title))["magazine"].asJsonObject["magazineTarget"].asString

    /** A community section for the group magazine [target], as the feed's metadata names it. */
    private fun groupSection(target: String, title: String) =
        Section("flipboard/magazine%2F$target", Section.FEED_TYPE_COMMUNITY, title, "flipboard", null, false).apply {
            meta.joinTarget = target
            meta.magazineTarget = target
        }

    /** S8: tapping Join on a group's GroupMembershipButton and joining in its sheet makes the server hold the membership; the button then shows Leave. */
    @Test
    fun joinGroupThroughMembershipButton() {
        AppStart.pointAtServer(fixture)
        val owner = logIn("owner@example.com", "Owner")
        val target = groupMagazine(owner, "Stargazers")
        val uid = logIn("reader@example.com", "Reader")
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val section = groupSection(target, "Stargazers")
        val button = GroupMembershipButton(activity, section, "test").button
        activity.addContentView(button, ViewGroup.LayoutParams(300, 100))
        assertEquals("Join", button.text.toString())

        button.performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<TextView>(app.R.id.community_group_join_bio)!!.setText("Watches the sky")
        sheet.findViewById<View>(app.R.id.community_group_join_button)!!.performClick()
        idleMainUntil { button.text.toString() == "Leave" }

        assertEquals("Leave", button.text.toString())
        val members = fixture.get("/v1/community/members/$uid?target=$target")["contributors"].asJsonArray.map { it.asJsonObject["userid"].asString }
        assertEquals(listOf(uid), members)
        val info = fixture.get("/v1/flipboard/userInfo/$uid")
        assertEquals("Watches the sky", info["myServices"].asJsonArray[0].asJsonObject["description"].asString)
        assertEquals("reader", info["username"].asString)
    }

    /** S9: FindFriendsFragment (GenericFragmentActivity's fill-profile screen) lists another signed-up user, and its Twitter tab names the service of the server's services.json; tapping their Follow button follows them on the server. */
    @Test
    fun findFriendsListsUserAndFollows() {
        AppStart.pointAtServer(fixture)
        online()
        FlipboardManager.instance.getRemoteCache("services.json").forceRefresh()  // the app takes the server's copy
        idleMainUntil { FlipboardManager.instance.hasConfigService("twitter") }
        val friend = fixture.signUp("ada@example.com", "Ada Stars")
        val uid = logIn("reader@example.com", "Reader")
        val intent = GenericFragmentActivity.createIntent(context, "Find friends", GenericFragmentActivity.TYPE_FILL_PROFILE, "test")
            .putExtra(GenericFragmentActivity.EXTRA_USER_ID, uid)
        val activity = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
        idleMainUntil(20_000) { withText(activity.window.decorView, "Ada Stars") != null }
        assertNotNull(withText(activity.window.decorView, context.getString(flipboard.app.R.string.suggest_follow_list_reauth, "Twitter")))
        var row: View = withText(activity.window.decorView, "Ada Stars")!!
        while (row.findViewById<View>(flipboard.app.R.id.follow_button) == null) row = row.parent as View

        row.findViewById<View>(flipboard.app.R.id.follow_button).findViewById<View>(res.ViewIds.follow_button_text).performClick()
        val followers = { fixture.get("/v1/social/followers/$uid?serviceUserid=$friend")["items"].asJsonArray.map { it.asJsonObject["userid"].asString } }
        idleMainUntil { followers().isNotEmpty() }
        assertEquals(listOf(uid), followers())
    }

    /** U4: in the Mastodon connect screen, "Yep!" then an instance host and Continue: the host is verified by the server and the Mastodon login opens on the server's login URL for that instance. */
    @Test
    fun mastodonConnectVerifiesHostAndOpensLogin() {
        AppStart.pointAtServer(fixture)
        val intent = GenericFragmentActivity.createIntent(context, "Mastodon", GenericFragmentActivity.TYPE_MASTODON_CONNECT, "test")
        val activity = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        click(root, "Yep!")
        type(root, "mastodon.example")
        click(root, "Continue")

        var login: Intent? = null
        idleFrames { shadowOf(activity).nextStartedActivity?.also { login = it } != null }
        assertNotNull(login)
        assertEquals(ServiceLoginActivity::class.java.name, login!!.component!!.className)
        assertEquals("mastodon", login!!.getStringExtra("service"))
        assertEquals("mastodon.example", login!!.getStringExtra("service_host"))
        assertFalse(activity.isFinishing)

        val web = Robolectric.buildActivity(ServiceLoginActivity::class.java, login).setup().get()
            .findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith(fixture.server.baseUrl()) && url.contains("loginService=mastodon"))
        assertTrue(url, url.contains("&mastodon_host=mastodon.example"))
    }

    /** Joins the group [target] for [uid] straight on the server (its own join call). */
    private fun joinOnServer(uid: String, target: String) = fixture.get("/v1/community/join/$uid?target=$target")

    /** S8 rules: a member's button shows Leave; confirming the leave dialog leaves on the server and shows Join again. */
    @Test
    fun leaveGroupThroughLeaveDialog() {
        AppStart.pointAtServer(fixture)
        val target = groupMagazine(logIn("owner@example.com", "Owner"), "Stargazers")
        val uid = logIn("reader@example.com", "Reader")
        joinOnServer(uid, target)
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val section = groupSection(target, "Stargazers").apply { meta.isMember = true }
        val button = GroupMembershipButton(activity, section, "test").button
        activity.addContentView(button, ViewGroup.LayoutParams(300, 100))
        assertEquals("Leave", button.text.toString())

        button.performClick()
        idleMainUntil { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainUntil { button.text.toString() == "Join" }
        assertEquals("Join", button.text.toString())
        assertFalse(section.meta.isMember)
        assertEquals(0, fixture.get("/v1/community/member/$uid?ownerid=$uid")["communities"].asJsonArray.size())
    }

    /** S8: GroupContributorsView, opened as the section menu opens it (showViewAllMembers), lists the group's members and its experts (owner) from the server. */
    @Test
    fun groupContributorsViewListsMembersAndExperts() {
        AppStart.pointAtServer(fixture)
        val target = groupMagazine(logIn("owner@example.com", "Olga Owner"), "Stargazers")
        joinOnServer(fixture.signUp("ada@example.com", "Ada Stars"), target)
        logIn("reader@example.com", "Reader")
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        flipboard.gui.board.showViewAllMembers(activity, groupSection(target, "Stargazers"), "test")
        val root = activity.window.decorView
        idleMainUntil { withText(root, "Ada Stars") != null && withText(root, "Olga Owner") != null }
        assertNotNull(withText(root, "Ada Stars"))
        assertNotNull(withText(root, "Olga Owner"))
    }

    /** S9 rules: the suggested-users list (GenericFragmentActivity's user list) leaves out users already followed, without the no-suggestions message; with everyone followed it says it has no suggestions. */
    @Test
    fun suggestedListSkipsFollowedUsers() {
        AppStart.pointAtServer(fixture)
        val ada = fixture.signUp("ada@example.com", "Ada Stars")
        val bob = fixture.signUp("bob@example.com", "Bob Comet")
        val uid = logIn("reader@example.com", "Reader")
        fixture.post("/v1/social/follow/$uid", mapOf("serviceUserid" to ada))
        fun open() = Robolectric.buildActivity(GenericFragmentActivity::class.java,
            GenericFragmentActivity.createIntent(context, "Suggested", GenericFragmentActivity.TYPE_USER_LIST, "test")
                .putExtra("uid", uid).putExtra("listType", "SUGGESTED_FOLLOWERS").putExtra("serviceId", "flipboard")).setup().get().window.decorView

        val none = context.getString(flipboard.app.R.string.no_suggest_follow_list_message)
        val first = open()
        idleMainUntil { withText(first, "Bob Comet") != null }
        assertNull(withText(first, "Ada Stars"))
        assertNull(withText(first, none))

        fixture.post("/v1/social/follow/$uid", mapOf("serviceUserid" to bob))
        val second = open()
        idleMainUntil { withText(second, none) != null }
        assertNull(withText(second, "Bob Comet"))
    }

    /** U4 rules: the Pixelfed instance selector shows the server's no-instance message for a malformed host and opens no login; a well-formed host is verified and opens the Pixelfed login. */
    @Test
    fun pixelfedSelectorRefusesMalformedHost() {
        AppStart.pointAtServer(fixture)
        val intent = GenericFragmentActivity.createIntent(context, "Pixelfed", GenericFragmentActivity.TYPE_MELDETOR_SERVICE_INSTANCE_SELECTOR, "test")
            .putExtra(GenericFragmentActivity.EXTRA_SERVICE_ID, "pixelfed")
        val activity = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        type(root, "not a host")
        click(root, "Continue")
        idleFrames { node(root, "No instance at not a host") != null }
        assertNotNull(node(root, "No instance at not a host"))
        assertNull(shadowOf(activity).nextStartedActivity)

        click(root, "OK")
        type(root, "pixelfed.example")
        click(root, "Continue")
        var login: Intent? = null
        idleFrames { shadowOf(activity).nextStartedActivity?.also { login = it } != null }
        assertEquals("pixelfed", login!!.getStringExtra("service"))
        assertEquals("pixelfed.example", login!!.getStringExtra("service_host"))
    }

    /** S8 rules: a signed-out user's Join opens sign-in instead of the sheet; once signed in, the button shows the membership the server holds. */
    @Test
    fun signedOutJoinAsksSignInThenShowsServerMembership() {
        AppStart.pointAtServer(fixture)
        val owner = fixture.signUp("owner@example.com", "Owner")
        val target = groupMagazine(owner, "Stargazers")
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val button = GroupMembershipButton(activity, groupSection(target, "Stargazers"), "test").button
        activity.addContentView(button, ViewGroup.LayoutParams(300, 100))

        button.performClick()
        val signIn = shadowOf(activity).nextStartedActivity
        assertEquals(flipboard.activities.AccountLoginActivity::class.java.name, signIn.component!!.className)
        assertNull(ShadowDialog.getLatestDialog())

        joinOnServer(logIn("reader@example.com", "Reader"), target)
        shadowOf(activity).receiveResult(signIn, android.app.Activity.RESULT_OK, null)
        idleMainUntil { button.text.toString() == "Leave" }
        assertEquals("Leave", button.text.toString())
    }
}
