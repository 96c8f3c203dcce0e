package app.inject

import android.app.Activity
import android.content.Context
import com.flipboard.branch.BranchProvider
import com.flipboard.data.models.BranchProperties

/**
 * Inert provider that is never ready, returns no stored properties and builds no invite intents.
 */
class NoOpBranchSession : BranchProvider {
    override fun getStoredProperties(context: Context) = null

    override val isReady: Boolean = false

    override suspend fun buildInviteIntent(
        context: Context,
        properties: BranchProperties
    ): Nothing? = null

    override fun initSession(
        activity: Activity,
        branchSetupCompleteListener: ((BranchProperties?) -> Unit)
    ) {
        // The listener still fires, with null, so callers waiting for setup are not left hanging.
        branchSetupCompleteListener.invoke(null)
    }
}
