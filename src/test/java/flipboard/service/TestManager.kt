/*
 * Builds a FlipboardManager for tests from Robolectric's application, a main-looper handler and
 * the calling thread, with no network interceptors and a BranchProvider stub that reports not
 * ready, yields no invite intent or stored properties, and ignores session setup.
 */
package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.flipboard.branch.BranchProvider
import com.flipboard.data.models.BranchProperties
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import org.robolectric.RuntimeEnvironment

/** A FlipboardManager on the test application, with Branch never ready. */
fun newTestManager() = FlipboardManager(
    context = RuntimeEnvironment.getApplication(),
    mainHandler = Handler(Looper.getMainLooper()),
    caller = Thread.currentThread(),
    networkInterceptors = emptyList(),
    branchProvider = object : BranchProvider {
        override fun isReady() = false
        override suspend fun buildInviteIntent(context: Context, properties: BranchProperties): Flow<Intent> = emptyFlow()
        override fun getStoredProperties(context: Context): BranchProperties? = null
        // The setup listener is never called.
        override fun initSession(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {}
    }
)
