package jobs

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.startup.SignInManager
import flipboard.activities.LogOutActivity
import flipboard.activities.MuteActivity
import flipboard.model.FeedSectionLink
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ServiceListActivity
import flipboard.activities.GenericActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.gui.UsernameTextInput
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import org.robolectric.Shadows.shadowOf
import app.tile.SocialAccountsFragment
import flipboard.model.ConfigService
import flipboard.activities.UpdateAccountActivity
import android.widget.EditText
import flipboard.activities.ManageBlockedUsersActivity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import network.FlapServerFixture
import network.idleMainUntil
import network.online
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.AppStart

/** Jobs U1-U6 (accounts, session, muted/blocked) run in the real FlipboardApplication against a local FlapServer. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val fixture = FlapServerFixture()

    @After
    fun stop() = fixture.stop()

    /** Records what SignInManager reports to its listener. */
    private class Outcome : SignInManager.ResultListener {
        var successes = 0
        var error: String? = null
        override fun onError3(error: String?, userCredential: SignInManager.UserCredential?) {
            this.error = error ?: "error"
        }
        override fun onSuccess(serviceIdentifier: SignInManager.SignInMethod, isSignIn: Boolean,
                               credential: SignInManager.UserCredential?) {
            successes++
        }
    }

    private val manager get() = FlipboardManager.instance

    /** U1: an account is created through SignInManager, signed out through LogOutActivity's confirm, and signed in again with its password. */
    @Test
    fun accountSignUpSignOutSignIn() {
        AppStart.pointAtServer(fixture)
        val outcome = Outcome()
        SignInManager.signIn("ann@example.com", "pw123456", null, true, outcome)
        idleMainUntil { outcome.successes == 1 || outcome.error != null }
        assertNull(outcome.error)
        val uid = manager.currentUser.uid
        assertTrue(manager.isLoggedIn)

        val logout = Robolectric.buildActivity(LogOutActivity::class.java).setup().get()
        val dialog = logout.supportFragmentManager.findFragmentByTag("sign_out") as DialogFragment
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainUntil(1_000) { false }
        assertFalse(manager.isLoggedIn)

        SignInManager.logInWithPassword("ann@example.com", "pw123456", null, null, outcome)
        idleMainUntil { outcome.successes == 2 || outcome.error != null }
        assertNull(outcome.error)
        assertEquals(uid, manager.currentUser.uid)
    }

    /** U5: a section the signed-in user adds is pushed to the server's user state and a new session of that user loads it from users-v6.db. */
    @Test
    fun accountSessionSyncsAndKeepsSections() {
        AppStart.pointAtServer(fixture)
        val uid = fixture.signUp("sam@example.com", "Sam")
        manager.switchUser(UserSession(uid))
        val session = manager.currentUser
        session.addSection(Section("flipboard/topic%2Fscience", null, "Science", "flipboard", null, false), true, true, "test", null, null)
        session.addSection(Section("flipboard/topic%2Fart", null, "Art", "flipboard", null, false), true, true, "test", null, null)
        session.pushPendingState()
        val state = { fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/v1/social/getState/$uid").build()) }
        idleMainUntil { state().toString().contains("topic%2Fart") }
        assertTrue(state()["revision"].asInt > 0)
        assertTrue(state().toString().contains("topic%2Fscience"))

        val again = UserSession(uid)
        idleMainUntil(2_000) { again.findSection("flipboard/topic%2Fart") != null }
        assertTrue(again.findSection("flipboard/topic%2Fscience") != null)
    }

    /** U6: ManageBlockedUsersActivity lists the user's blocked account, and unblocking it there is sent to the server when the screen finishes. */
    @Test
    fun accountBlockedUserIsListedAndUnblocked() {
        AppStart.pointAtServer(fixture)
        val uid = fixture.signUp("bea@example.com", "Bea")
        val troll = fixture.signUp("troll@example.com", "Troll Person")
        manager.switchUser(UserSession(uid))
        manager.flapClient.client.blockUsers(listOf(troll), "flipboard").blockingFirst()

        val controller = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(res.R.id.blocked_users_list)
        idleMainUntil { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("Troll Person", row.findViewById<TextView>(res.R.id.mute_list_item_name).text.toString())
        row.findViewById<View>(res.R.id.mute_list_item_mute).performClick()
        controller.get().finish()
        controller.pause()

        val blocks = { fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/v1/social/blocks/$uid").build()) }
        idleMainUntil { blocks()["items"].asJsonArray.size() == 0 }
        assertEquals(0, blocks()["items"].asJsonArray.size())
    }

    /** Signs a new user up on the server and in on the app, with its flipboard account fetched by refreshUserInfo. */
    private fun signedIn(email: String, name: String): UserSession {
        manager.switchUser(UserSession(fixture.signUp(email, name)))
        manager.currentUser.refreshUserInfo(null)
        idleMainUntil { manager.currentUser.getAccount("flipboard")?.name == name }
        return manager.currentUser
    }

    private fun serverUser(uid: String) =
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/v1/flipboard/userInfo/$uid").build())

    /** U2: UpdateAccountActivity shows the account's name, and a new name and bio saved there reach the server and the local account. */
    @Test
    fun accountEditedOnUpdateAccountScreen() {
        AppStart.pointAtServer(fixture)
        val session = signedIn("eve@example.com", "Eve")
        val activity = Robolectric.buildActivity(UpdateAccountActivity::class.java).setup().get()
        val name = activity.findViewById<EditText>(res.R.id.account_name)
        assertEquals("Eve", name.text.toString())

        name.setText("Eve Adams")
        activity.findViewById<EditText>(res.R.id.account_bio).setText("  Writes about comets ")
        activity.findViewById<View>(res.R.id.action_bar_button).performClick()
        idleMainUntil { activity.isFinishing }

        assertTrue(activity.isFinishing)
        assertEquals("Eve Adams", serverUser(session.uid)["realName"].asString)
        assertEquals("Eve Adams", session.getAccount("flipboard")!!.name)
        assertEquals("Writes about comets", session.getAccount("flipboard")!!.user.description)
    }

    /** U1 errors: signing up an email that has an account says so (and hands the credential back); a wrong password is refused with the server's message and leaves the user signed out. */
    @Test
    fun accountSignInErrors() {
        AppStart.pointAtServer(fixture)
        fixture.signUp("dan@example.com", "Dan")
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        var credential: SignInManager.UserCredential? = null
        var error: String? = null
        val listener = object : SignInManager.ResultListener {
            override fun onError3(error0: String?, userCredential: SignInManager.UserCredential?) {
                error = error0; credential = userCredential
            }
            override fun onSuccess(serviceIdentifier: SignInManager.SignInMethod, isSignIn: Boolean,
                                   credential: SignInManager.UserCredential?) = Unit
        }
        SignInManager.signIn("dan@example.com", "pw123456", null, true, listener)
        idleMainUntil { error != null }
        assertEquals(context.getString(res.R.string.uname_exists_signin_error), error)
        assertEquals("dan@example.com", credential!!.email)

        error = null
        SignInManager.logInWithPassword("dan@example.com", "wrong", null, null, listener)
        idleMainUntil { error != null }
        assertEquals("The username or password is not right", error)
        assertFalse(manager.isLoggedIn)
    }

    /** U6 (muted): an author the user muted is listed on MuteActivity; unmuting it there and leaving removes it from the user's state. */
    @Test
    fun accountMutedAuthorIsListedAndUnmuted() {
        AppStart.pointAtServer(fixture)
        val session = withState(signedIn("meg@example.com", "Meg"))
        session.muteAuthor(FeedSectionLink().apply { userID = "77"; title = "Loud Larry"; service = "flipboard" })
        assertEquals(listOf("77"), session.mutedAuthorIds)

        val controller = Robolectric.buildActivity(MuteActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(res.R.id.mute_list)
        idleMainUntil { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("Loud Larry", row.findViewById<TextView>(res.R.id.mute_list_item_name).text.toString())
        row.findViewById<View>(res.R.id.mute_list_item_mute).performClick()
        controller.get().finish()
        controller.pause()

        assertEquals(emptyList<String>(), session.mutedAuthorIds)
    }

    /**
     * U3: a connected service's row on the accounts screen opens its list (ServiceListActivity); its sign-out dialog's
     * Sign out makes the server drop the account from the user's services, and the app drop it too.
     */
    @Test
    fun accountServiceSignOutRemovesItOnServer() {
        AppStart.pointAtServer(fixture)
        val session = signedIn("sol@example.com", "Sol")
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/services?uid=${session.uid}")
            .post("""{"service":"mastodon","userid":"m-7","screenname":"sol@mastodon.example","name":"Sol"}""".toRequestBody("application/json".toMediaType())).build())
        val services = { serverUser(session.uid)["myServices"].asJsonArray.map { it.asJsonObject["service"].asString } }
        session.refreshUserInfo(null)
        idleMainUntil { session.findAccount("mastodon") != null }
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/static/services.json")
            .post("""{"services":[{"id":"mastodon","title":"Mastodon"}]}""".toRequestBody("application/json".toMediaType())).build())
        network.online()
        manager.getRemoteCache("services.json").forceRefresh()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val accounts = Robolectric.buildActivity(GenericFragmentActivity::class.java,
            GenericFragmentActivity.createIntent(app, "Accounts", GenericFragmentActivity.TYPE_ACCOUNTS, "test")).setup().get()
        val list = (accounts.supportFragmentManager.findFragmentByTag("generic_fragment_type") as SocialAccountsFragment).requireView() as android.widget.ListView
        idleMainUntil { list.adapter != null && (0 until list.adapter.count).any { (list.adapter.getItem(it) as? ConfigService)?.id == "mastodon" } }
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? ConfigService)?.id == "mastodon" }
        list.performItemClick(list.adapter.getView(row, null, list), row, list.adapter.getItemId(row))

        val drawer = Robolectric.buildActivity(ServiceListActivity::class.java, org.robolectric.Shadows.shadowOf(app).nextStartedActivity).setup().get()
        val toolbar = drawer.findViewById<androidx.appcompat.widget.Toolbar>(res.ViewIds.toolbar)
        assertTrue(toolbar.menu.performIdentifierAction(res.ViewIds.sign_out_menu_item, 0))
        idleMainUntil(2_000) { drawer.supportFragmentManager.findFragmentByTag("sign_out") != null }
        val dialog = (drawer.supportFragmentManager.findFragmentByTag("sign_out") as DialogFragment).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainUntil { "mastodon" !in services() }
        assertEquals(listOf("flipboard"), services())
        assertNull(session.findAccount("mastodon"))
        assertTrue(drawer.isFinishing)
    }

    /** U3: the accounts screen (GenericFragmentActivity, SocialAccountsFragment) lists the server's services.json services to sign in with, never Flipboard itself nor "thanks". */
    @Test
    fun accountServiceListShowsServices() {
        AppStart.pointAtServer(fixture)
        signedIn("sol@example.com", "Sol")
        val services = """{"services":[{"id":"flipboard","title":"Flipboard"},{"id":"mastodon","title":"Mastodon"},{"id":"thanks","title":"Thanks"}]}"""
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/static/services.json")
            .post(services.toRequestBody("application/json".toMediaType())).build())
        val cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
        val online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)  // the device is online
        manager.getRemoteCache("services.json").forceRefresh()  // the app takes the server's new copy
        val intent = GenericFragmentActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), "Accounts",
            GenericFragmentActivity.TYPE_ACCOUNTS, "test")
        val host = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
        val fragment = host.supportFragmentManager.findFragmentByTag("generic_fragment_type") as SocialAccountsFragment
        val list = fragment.requireView() as android.widget.ListView
        idleMainUntil { list.adapter != null && list.adapter.count > 1 }

        val ids = (0 until list.adapter.count).mapNotNull { (list.adapter.getItem(it) as? ConfigService)?.id }
        assertEquals(listOf("mastodon"), ids)
    }

    /** Gives [session] a user state on the server (two sections pushed), as a synced account has; Settings reads it. */
    private fun withState(session: UserSession): UserSession {
        for (topic in listOf("science", "art")) {
            session.addSection(Section("flipboard/topic%2F$topic", null, topic, "flipboard", null, false), true, true, "test", null, null)
        }
        session.pushPendingState()
        idleMainUntil { session.hasState() }
        return session
    }

    /** Opens Settings and taps the preferences titled [titles] in turn, as the user does; answers the screen the last one opens. */
    private fun <T : android.app.Activity> fromSettings(screen: Class<T>, vararg titles: String): T {
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java).setup().get()
        for (title in titles) {
            idleMainUntil(300) { false }
            val shown = settings.supportFragmentManager.findFragmentById(res.R.id.fragmentContainer) as PreferenceFragmentCompat
            shown.preferenceScreen.withTitle(title)!!.performClick()
        }
        return Robolectric.buildActivity(screen, shadowOf(settings).nextStartedActivity).setup().get()
    }

    private fun PreferenceGroup.withTitle(title: String): Preference? = (0 until preferenceCount).map { getPreference(it) }
        .firstNotNullOfOrNull { if (it.title?.toString() == title) it else (it as? PreferenceGroup)?.withTitle(title) }

    /** U2 (email): Settings → General → Accounts opens the change-email page; a wrong password is refused with the server's message, the right one changes the email on the server, and the page opened again shows it. */
    @Test
    fun accountEmailChangedFromSettings() {
        AppStart.pointAtServer(fixture)
        val session = withState(signedIn("ivy@example.com", "Ivy"))
        online()
        val page = fromSettings(GenericActivity::class.java, "General", "Accounts")
        assertEquals("ivy@example.com", page.findViewById<TextView>(res.R.id.change_email_current).text.toString())
        page.findViewById<EditText>(res.R.id.change_email_new).setText("ivy@example.org")
        val password = page.findViewById<EditText>(res.R.id.change_email_password)
        val toast = page.toastHelper.view!!.findViewById<TextView>(res.R.id.toast_message)
        password.setText("wrong-pw")
        page.findViewById<View>(res.R.id.change_email_button).performClick()
        idleMainUntil { toast.text.isNotEmpty() }
        assertEquals("The password is not right", toast.text.toString())
        assertEquals("ivy@example.com", serverUser(session.uid)["email"].asString)

        password.setText("pw123456")
        page.findViewById<View>(res.R.id.change_email_button).performClick()
        idleMainUntil { page.isFinishing }
        assertEquals("ivy@example.org", serverUser(session.uid)["email"].asString)
        val again = fromSettings(GenericActivity::class.java, "General", "Accounts")
        assertEquals("ivy@example.org", again.findViewById<TextView>(res.R.id.change_email_current).text.toString())
    }

    /** U2 (password): the change-password page (Settings → General, the entry the app titles Notifications) changes the password on the server: the old one no longer logs in, the new one does. */
    @Test
    fun accountPasswordChangedFromSettings() {
        AppStart.pointAtServer(fixture)
        withState(signedIn("joe@example.com", "Joe"))
        val page = fromSettings(GenericActivity::class.java, "General", "Notifications")
        page.findViewById<EditText>(res.R.id.update_password_existing).setText("pw123456")
        page.findViewById<EditText>(res.R.id.update_password_new).setText("comet-tail9")
        page.findViewById<View>(res.R.id.update_password_button).performClick()
        idleMainUntil { page.isFinishing }

        assertTrue(page.isFinishing)
        val logsIn = { pw: String -> fixture.post("/v1/flipboard/login/0", mapOf("username" to "joe@example.com", "password" to pw))["success"].asBoolean }
        assertFalse(logsIn("pw123456"))
        assertTrue(logsIn("comet-tail9"))
    }

    /** U2 (username): on the account screen (Settings → Account), another user's name is answered as taken and keeps Save off; a free name is answered as available and turns Save on. */
    @Test
    fun accountUsernameCheckedOnAccountScreen() {
        AppStart.pointAtServer(fixture)
        fixture.signUp("bob@example.com", "Bob")
        withState(signedIn("kim@example.com", "Kim"))
        val activity = fromSettings(UpdateAccountActivity::class.java, "Account")
        val input = activity.findViewById<UsernameTextInput>(res.R.id.account_username_input)
        val username = activity.findViewById<EditText>(res.R.id.account_username)
        val save = activity.findViewById<View>(res.R.id.action_bar_button)

        username.setText("bob")
        idleMainUntil { input.error != null }
        assertEquals("Username taken", input.error.toString())
        assertFalse(save.isEnabled)

        username.setText("kim_stars")
        idleMainUntil { input.helperText?.toString() == "Username available" }
        assertEquals("Username available", input.helperText.toString())
        assertTrue(save.isEnabled)
    }

    /** U5 (conflict): a push refused because another device moved the user state on (1106) makes the app take the server's sections and revision; its next change then syncs on top of them. */
    @Test
    fun accountStateConflictTakesServerState() {
        AppStart.pointAtServer(fixture)
        val session = withState(signedIn("tia@example.com", "Tia"))
        val uid = session.uid
        online()
        fun add(topic: String) = session.addSection(Section("flipboard/topic%2F$topic", null, topic, "flipboard", null, false), true, true, "test", null, null)
        val tookServerState = java.util.concurrent.atomic.AtomicBoolean()
        session.syncStateEvents.events().subscribe {
            if (it == UserSession.SyncState.SYNC_SUCCEEDED && session.getUserState()!!.getRevision() == 2) tookServerState.set(true)
        }
        val other = """{"tocSections":[{"remoteid":"flipboard/topic%2Fscience","title":"science","service":"flipboard"},""" +
            """{"remoteid":"flipboard/topic%2Fspace","title":"space","service":"flipboard"}]}"""
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/v1/social/putState/$uid?type=user&revision=1")
            .post(other.toRequestBody("application/json".toMediaType())).build())  // another device of the user, now revision 2

        add("music")  // pushed 5 s later on revision 1: refused, and the user info is read again
        idleMainUntil(20_000) { tookServerState.get() }
        assertEquals(2, session.getUserState()!!.getRevision())
        assertTrue(session.findSection("flipboard/topic%2Fspace") != null)
        assertNull(session.findSection("flipboard/topic%2Fart"))
        add("history")
        val state = { fixture.get("/v1/social/getState/$uid") }
        idleMainUntil(20_000) { state()["revision"].asInt == 3 }
        assertEquals(3, state()["revision"].asInt)
        assertTrue(state().toString().contains("topic%2Fspace"))
        assertTrue(state().toString().contains("topic%2Fhistory"))
    }
}
