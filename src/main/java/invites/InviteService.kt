package invites

import android.app.Activity
import app.net.CallResult
import com.flipboard.networking.flap.data.FlapResult
import dagger.hilt.android.EntryPointAccessors
import flipboard.model.Invite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tasks.TaskInjectors

/**
 * Looks up, accepts and dismisses contributor invites (held in [InviteRepository], by invite id).
 */
class InviteService {

    fun findInvite(inviteId: String): Invite? = InviteRepository.instance.getInvite(inviteId)

    fun dismissInvite(inviteId: String) {
        InviteRepository.instance.removeInvite(inviteId)
    }

    /**
     * Accepts the invite to [magazineTarget] with its [inviteToken]. A failed call gives a failed
     * result carrying the error's message.
     */
    suspend fun acceptInvite(activity: Activity, magazineTarget: String, inviteToken: String): FlapResult? =
        withContext(Dispatchers.IO) {
            val api = EntryPointAccessors.fromApplication(activity.applicationContext, TaskInjectors.HelperEntry::class.java).appServices
            when (val result = api.acceptContributorInvite(magazineTarget, inviteToken)) {
                is CallResult.Success -> result.body
                is CallResult.Failure -> FlapResult().apply {
                    isSuccess = false
                    errorMessage = result.error?.message
                }
            }
        }

    companion object {
        private val instance = InviteService()

        @JvmStatic
        fun getInstance(): InviteService = instance
    }
}
