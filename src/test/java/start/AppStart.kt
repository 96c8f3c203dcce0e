package start

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.startup.SignInManager
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import network.FlapServerFixture
import network.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Robolectric creates flipboard.app.FlipboardApplication from the manifest; the
 * app is pointed at a FlapServer on this machine, LaunchActivity starts, and each screen it opens
 * is started in turn and printed (its visible texts): a first launch, which routes to onboarding,
 * then a later one with a user signed in, which routes home.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val fixture = FlapServerFixture()

    @After
    fun stop() = fixture.stop()

    @Test
    fun start() {
        pointAtServer(fixture)
        println("First launch:")
        val first = launch().onEach { println(describe(it)) }
        assertEquals(FirstLaunchCoverActivity::class.java, first.last().javaClass)

        println("Later launch, signed in:")
        fixture.signUp("reader@example.com", "Reader")
        check(signIn("reader@example.com", "pw123456")) { "sign-in failed" }
        val later = launch().onEach { println(describe(it)) }
        assertEquals(HomeCarouselActivity::class.java, later.last().javaClass)
    }

    companion object {
        /**
         * Sets the app's own base-URL settings (its web API and its ad API) to the local server: in
         * SettingsPrefs' prefs and in this application's "flipboard_settings" (SettingsPrefs keeps the
         * first application's prefs in a static, while the injected clients read the current one).
         * [baseUrl] is the server's own unless told.
         */
        fun pointAtServer(fixture: FlapServerFixture, baseUrl: String = fixture.server.baseUrl()) {
            // As on a device, starting an activity that no app declares throws; the system's share
            // chooser, a web browser, a chat app and a mail app are there.
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).checkActivities(true)
            val chooser = android.content.ComponentName("android", "com.android.internal.app.ChooserActivity")
            val browser = android.content.ComponentName("org.example.browser", "org.example.browser.Browser")
            val chat = android.content.ComponentName("org.example.chat", "org.example.chat.Chat")
            val mail = android.content.ComponentName("org.example.mail", "org.example.mail.Mail")
            for ((component, filter) in listOf(chooser to android.content.IntentFilter(Intent.ACTION_CHOOSER),
                browser to android.content.IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addDataScheme("https") },
                chat to android.content.IntentFilter(Intent.ACTION_SEND, "text/plain"), mail to android.content.IntentFilter(Intent.ACTION_SEND, "*/*"))) {
                shadowOf(app.packageManager).addActivityIfNotPresent(component)
                shadowOf(app.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
            }
            val current = app.getSharedPreferences("flipboard_settings", android.content.Context.MODE_PRIVATE)
            for (prefs in listOf(SettingsPrefs.getGlobalSharedPrefs(), current)) {
                prefs.edit()
                    .putString("pref_key_flap_base_url_override", baseUrl)
                    .putString("pref_key_flint_base_url_override", baseUrl).commit()
            }
            // FlapClient reads the base URL once, when first used; if the app's start already made it,
            // it is pointed at the server too, as the restart after a server override would do.
            val client = FlipboardManager::class.java.getDeclaredField("flapClient\$delegate")
                .apply { isAccessible = true }.get(FlipboardManager.instance) as Lazy<*>
            if (client.isInitialized()) {
                for ((field, value) in listOf("baseUrl" to baseUrl, "api" to null)) {
                    FlapClient::class.java.getDeclaredField(field).apply { isAccessible = true }.set(client.value, value)
                }
            }
        }

        /** In the share sheet [activity] shows, picks the app whose name ends with [app]; answers the share it then starts. */
        fun shareTo(activity: Activity, app: String): Intent {
            val sheet = { (activity as flipboard.activities.FlipboardActivity).bottomSheetLayout.sheetView as? ViewGroup }
            idleMainUntil { (sheet()?.getChildAt(1) as? android.widget.ListView)?.adapter != null }
            val list = sheet()!!.getChildAt(1) as android.widget.ListView
            list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString().endsWith(app) }, 0)
            val started = shadowOf(RuntimeEnvironment.getApplication())
            idleMainUntil { started.peekNextStartedActivity() != null }
            return started.nextStartedActivity
        }

        /** Signs in through the app's SignInManager (the login screen's path); answers once it has ended. */
        fun signIn(email: String, password: String): Boolean {
            var result: Boolean? = null
            SignInManager.signIn(email, password, null, false, object : SignInManager.ResultListener {
                override fun onError3(error: String?, userCredential: SignInManager.UserCredential?) { println("sign-in error: $error"); result = false }
                override fun onSuccess(serviceIdentifier: SignInManager.SignInMethod, isSignIn: Boolean, credential: SignInManager.UserCredential?) { result = true }
            })
            idleMainUntil { result != null }
            return result == true
        }

        /** Starts LaunchActivity and follows the activities it starts (at most [hops]); answers them in order. */
        fun launch(hops: Int = 3): List<Activity> {
            val screens = mutableListOf<Activity>(Robolectric.buildActivity(LaunchActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get())
            repeat(hops) {
                idleMainUntil(2_000) { false }
                screens += startedBy(screens.last()) ?: return screens
            }
            return screens
        }

        /** The activity that [from] (or the application) started last, created and shown; null when none was started. */
        fun startedBy(from: Activity): Activity? {
            val next = shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
            return Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }

        /** The activity's class and the texts its window shows. */
        fun describe(activity: Activity): String =
            "Screen ${activity.javaClass.name}: " + visibleTexts(activity.window.decorView).joinToString(" | ")

        /** The non-blank texts of the visible text views under [view], in layout order. */
        fun visibleTexts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
