package jobs

import android.app.Activity
import android.content.Intent
import com.flipboard.branch.BranchLaunchActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.app.FlipboardApplication
import flipboard.gui.board.HomeCarouselActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.TopicPickerActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import network.FlapServerFixture
import network.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.AppStart

@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {
    private val fixture = FlapServerFixture()

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /** Starts LaunchActivity as the launcher does; answers the intent it started. */
    private fun launchTarget(): Intent {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        idleMainUntil(2_000) { false }
        return shadowOf(launch).nextStartedActivity
            ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity!!
    }

    /** L1: the first launch opens the first-launch cover; once first launch is done, a launch opens home. */
    @Test
    fun firstLaunchGoesToOnboardingLaterLaunchGoesHome() {
        AppStart.pointAtServer(fixture)
        assertTrue(FlipboardManager.instance.isFirstLaunch())
        assertEquals(FirstLaunchCoverActivity::class.java.name, launchTarget().component!!.className)

        FlipboardManager.instance.clearFirstLaunch()
        assertEquals(HomeCarouselActivity::class.java.name, launchTarget().component!!.className)
    }

    /** L1 rules: a stored install-referrer link is opened once on first launch instead of the cover; a blank one is ignored. */
    @Test
    fun storedReferrerLinkIsOpenedOnceOnFirstLaunch() {
        AppStart.pointAtServer(fixture)
        val prefs = FlipboardManager.instance.preferences
        prefs.edit().putString("key_playstore_flipit_redirect",
            """{"success":true,"result":{"link":"flipboard://showTopicPicker"}}""").commit()
        assertEquals(TopicPickerActivity::class.java.name, launchTarget().component!!.className)
        assertFalse(prefs.contains("key_playstore_flipit_redirect"))

        prefs.edit().putString("key_playstore_flipit_redirect", " ").commit()
        assertEquals(FirstLaunchCoverActivity::class.java.name, launchTarget().component!!.className)
    }

    /** L3: the first-launch cover (opened by the first launch) continues to the topic picker. */
    @Test
    fun coverContinuesToTheTopicPicker() {
        AppStart.pointAtServer(fixture)
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, launchTarget()).setup()
        var continueButton: View = findText(cover.get().window.decorView, "Continue")!!
        while (!continueButton.hasOnClickListeners()) continueButton = continueButton.parent as View
        continueButton.performClick()
        assertEquals(TopicPickerActivity::class.java.name, shadowOf(cover.get()).nextStartedActivity.component!!.className)
    }

    /** The first view under [view] (itself included) showing [text]. */
    private fun findText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** R5: a Branch link reaches BranchLaunchActivity as the manifest declares it; with no link data the app opens home and the entry finishes. */
    @Test
    fun branchLinkEntryOpensTheApp() {
        AppStart.pointAtServer(fixture)
        val link = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.app.link/abc")).setClassName(app, BranchLaunchActivity::class.java.name)
        assertTrue(app.packageManager.resolveActivity(link, 0)!!.activityInfo.exported)
        val entry = Robolectric.buildActivity(BranchLaunchActivity::class.java, link).setup().get()
        assertEquals(HomeCarouselActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(entry.isFinishing)
    }

    /** L2: starting the application built its AppComponent and published the FlipboardManager it injected. */
    @Test
    fun applicationStartBuildsTheComponentAndManager() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is FlipboardApplication)
        app as FlipboardApplication
        assertTrue(app.generatedComponent().javaClass.name.startsWith("app.inject.AppComponent"))
        assertSame(app.flipboardService, FlipboardManager.instance)
        assertNotNull(UsageEvent.usageManager)
    }
}
