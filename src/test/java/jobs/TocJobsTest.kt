package jobs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.tile.SectionTileView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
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
import res.ViewIds
import start.AppStart
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TocJobsTest {
    private val fixture = FlapServerFixture()
    private val manager get() = FlipboardManager.instance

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

    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** The titles of the section tiles [list] shows. */
    private fun tileTitles(list: RecyclerView): List<String?> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { (list.getChildAt(it) as SectionTileView).section?.title }
    }

    /** L8: the home screen's Following tab lists the user's followed sections, and typing in its search field narrows them. */
    @Test
    fun l8_followingTabListsFollowedSectionsAndSearchNarrows() {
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
}
