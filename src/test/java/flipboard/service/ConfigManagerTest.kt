/*
 * Checks that ConfigManager.getConfig reads config.json from a FlipboardManager's remote cache. A
 * value in the device idiom's section ("aphone" or "atablet") overrides the top-level key of the
 * same name. Keys the file lacks take the defaults of a fresh ConfigSetting. The manager is built
 * on the main looper's handler and the current thread with noBranch. The JSON is written to the
 * remote cache file before the first read, so getConfig parses this content.
 */
package flipboard.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.flipboard.branch.BranchProvider
import com.flipboard.data.models.BranchProperties
import flipboard.model.ConfigSetting
import flipboard.util.FlipLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfigManagerTest {
    /**
     * A BranchProvider that is never ready, returns empty flows and null properties, and ignores
     * session starts; it exists only to satisfy the manager's constructor.
     */
    private val noBranch = object : BranchProvider {
        override fun isReady() = false
        override suspend fun buildInviteIntent(context: Context, properties: BranchProperties): Flow<Intent> = emptyFlow()
        override fun getStoredProperties(context: Context): BranchProperties? = null
        override fun initSession(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {}
    }

    @Test
    fun configTakesTheDeviceIdiomOverTopLevelKeysAndDefaultsTheRest() {
        val app = RuntimeEnvironment.getApplication()
        // The logger is initialized before the manager is constructed.
        FlipLogger.init(app)
        val manager = FlipboardManager(app, Handler(Looper.getMainLooper()), Thread.currentThread(), emptyList(), noBranch)
        val remoteFile = manager.getRemoteCache("config.json")
        remoteFile.file.writeText(
            """{"passwordMinLength":8,"maxFavoritesCount":30,"debugUsers":["7"],
               "idioms":{"aphone":{"maxFavoritesCount":12},"atablet":{"maxFavoritesCount":40}}}"""
        )

        val config = ConfigManager.getConfig()

        assertEquals(8, config.passwordMinLength)
        assertEquals(listOf("7"), config.debugUsers)
        // The idiom is picked by isTablet: 40 on a tablet, 12 on a phone. The top-level 30 is
        // never used.
        assertEquals(if (manager.isTablet()) 40 else 12, config.maxFavoritesCount)
        // historyMaxItemCount is absent from the file, so it must equal the default of a fresh
        // ConfigSetting.
        assertEquals(ConfigSetting().historyMaxItemCount, config.historyMaxItemCount)
        // Later reads get the same parsed config.
        assertEquals(config, ConfigManager.config)
    }
}
