/*
 * Implements BranchProvider with inert results: no stored properties, never ready, an empty
 * invite-intent flow, and setup that completes at once.
 */
package app.inject

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.flipboard.branch.BranchProvider
import com.flipboard.data.models.BranchProperties
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class NoOpBranchSession : BranchProvider {
    override fun getStoredProperties(context: Context) = null

    override fun isReady(): Boolean = false

    override suspend fun buildInviteIntent(
        context: Context,
        properties: BranchProperties
    ): Flow<Intent> = emptyFlow()

    override fun initSession(
        activity: Activity,
        branchSetupCompleteListener: ((BranchProperties?) -> Unit)
    ) {
        // The listener is still called, with null, so callers waiting for setup to finish are not
        // left waiting.
        branchSetupCompleteListener.invoke(null)
    }
}
