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
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    private fun post(path: String, body: String) {
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + path)
            .post(body.toRequestBody("application/json".toMediaType())).build())
    }

    private fun online() {
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** R7: the TV home opened by its deep link shows the config's video carousel (title, duration) and the premium content guide's categories and publishers from the server. */
    @Test
    fun r7_tvHomeShowsServerSectionsAndVideos() {
        AppStart.pointAtServer(fixture)
        online()
        post("/test/static/config.json", """{"flipboardTvHomeContentsNoSub":[{"remoteId":"flipboard/topic%2Fvideos"},{"subhead":""},{"subhead":"Publishers"}]}""")
        post("/test/static/contentGuide.json", """{"sections":[{"groupid":"premium","title":"Premium","sections":[
            {"remoteid":"flipboard/topic%2Fnature","title":"Nature","subhead":""},
            {"remoteid":"flipboard/source%2Fdaily","title":"Daily News","subhead":"Publishers","imageURL":"https://example.com/d.png"}]}]}""")
        post("/test/sections?id=flipboard/topic%252Fvideos", """{"title":"Videos","items":[{"type":"video","title":"Whale song",
            "sourceURL":"https://example.com/whale","webUrl":"https://example.com/whale","h264URL":"https://example.com/whale.mp4","duration":125}]}""")
        FlipboardManager.instance.getRemoteCache("config.json").forceRefresh()
        idleMainUntil { ConfigManager.getConfig().flipboardTvHomeContentsNoSub.isNotEmpty() }
        FlipboardManager.instance.switchUser(UserSession(fixture.signUp("tv@example.com", "Tv Viewer")))
        FlipboardManager.instance.user.addSection(Section("flipboard/topic%2Fvideos", null, "Videos", "flipboard", null, false), true, true, "test", null, null)

        assertTrue(FlipboardUrlHandler.handleUrl(app, Uri.parse("flipboard://showFlipboardTVHome"), "test", null))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(FlipboardTvActivity::class.java.name, opened.component!!.className)
        val tv = Robolectric.buildActivity(FlipboardTvActivity::class.java, opened).setup().get()
        val list = tv.findViewById<RecyclerView>(res.R.id.flipboard_tv_home_list)
        idleMainUntil { (list.adapter?.itemCount ?: 0) > 0 }
        val shown = (0 until list.adapter!!.itemCount).joinToString(" | ") { list.scrollToPosition(it); idleMainUntil(300) { false }; AppStart.describe(tv) }
        for (text in listOf("Videos", "Whale song", "02:05", "Categories", "Nature", "Publishers", "Daily News")) assertTrue(shown, shown.contains(text))
    }
}
