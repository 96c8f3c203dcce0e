package start

import android.app.Activity
import android.view.ViewGroup
import flipboard.gui.TopicTagView
import network.FlapServerFixture
import network.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The screens within three touches of the start, on a phone of 360 by 740 dp, drawn with native graphics: each
 * control shown (a view with a click listener, a text) has a size, lies on the screen and is reached by a touch
 * at its centre, and every step is a finger's tap. Signed out: the cover, the topic picker (three topics picked)
 * and the login it offers; signed in: home, its edit-home sheet and each bottom tab.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class ScreenWalkTest {
    private val fixture = FlapServerFixture()

    @After
    fun stop() = fixture.stop()

    private val faults = mutableListOf<String>()

    /** Notes the faults of every window shown now (the activity's and any dialog's). */
    private fun look(activity: Activity, name: String) {
        idleMainUntil(1_000) { false }
        val windows = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        windows.forEach { root -> Screens.faults(root).forEach { faults += "$name: $it" } }
    }

    @Test
    fun screensWithinThreeTouchesHaveTheirControlsInReach() {
        AppStart.pointAtServer(fixture)
        listOf("Science", "Travel", "Food", "Design").forEach {
            fixture.seedSection("flipboard/topic%2F${it.lowercase()}", """{"title":"$it","feedType":"topic","items":[]}""")
        }
        val cover = AppStart.launch().last()
        look(cover, "cover")
        Screens.tap(Screens.withText(cover.window.decorView, "Continue"))
        val picker = AppStart.startedBy(cover)!!
        idleMainUntil { Screens.shown(picker.window.decorView).count { it is TopicTagView } >= 3 }
        look(picker, "topic picker")
        Screens.shown(picker.window.decorView).filterIsInstance<TopicTagView>().take(3).forEach { Screens.tap(it) }
        look(picker, "topic picker, 3 picked")
        Screens.tap(picker.findViewById(res.ViewIds.topic_picker_login_button))
        look(AppStart.startedBy(picker)!!, "login")

        fixture.signUp("walk@example.com", "Walker")
        check(AppStart.signIn("walk@example.com", "pw123456"))
        val home = AppStart.launch().last()
        look(home, "home")
        Screens.tap(home.findViewById(res.ViewIds.home_carousel_header_edit_home))
        look(home, "edit home")
        ShadowDialog.getLatestDialog().dismiss()
        val tabs = home.findViewById<ViewGroup>(res.ViewIds.bottom_nav_ui_bottom_nav)
        for ((index, tab) in listOf("following", "search", "notifications", "profile").withIndex()) {
            Screens.tap(tabs.getChildAt(index + 1))
            look(home, tab)
        }
        assertEquals(emptyList<String>(), faults)
    }
}
