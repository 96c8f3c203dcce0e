package flipboard.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.flipboard.branch.BranchProvider
import com.flipboard.data.models.BranchProperties
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import network.FlapServerFixture
import network.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A section's feed (R1, R2) is fetched from the flap server: its items are those the server was given. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedUpdaterTest {
    private val fixture = FlapServerFixture()

    @After
    fun stop() = fixture.stop()

    @Test
    fun refreshFillsTheSectionWithTheServersItems() {
        val manager = FlipboardManager(
            context = RuntimeEnvironment.getApplication(),
            mainHandler = Handler(Looper.getMainLooper()),
            caller = Thread.currentThread(),
            networkInterceptors = emptyList(),
            branchProvider = object : BranchProvider {
                override fun isReady() = false
                override suspend fun buildInviteIntent(context: Context, properties: BranchProperties): Flow<Intent> = emptyFlow()
                override fun getStoredProperties(context: Context): BranchProperties? = null
                override fun initSession(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {}
            }
        )
        SettingsPrefs.getGlobalSharedPrefs().edit()
            .putString("pref_key_flap_base_url_override", fixture.server.baseUrl()).commit()
        manager.switchUser(UserSession(fixture.signUp("reader@example.com", "Reader")))
        fixture.seedItem("Comet seen at dawn", "https://example.com/comet")

        val section = Section("flipboard/topic%2Fscience", null, "Science", "flipboard", null, false)
        FeedUpdater.refreshSection(section, false)
        idleMainUntil { section.items.isNotEmpty() && !section.isFetching }

        assertEquals(listOf("Comet seen at dawn"), section.items.map { it.title })
        assertFalse(section.isFetching)
    }
}
