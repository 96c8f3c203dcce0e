package invites

import flipboard.model.Invite

/**
 * The contributor invites the user holds, keyed by the invited magazine's section key.
 */
class InviteRepository {
    private val invites = java.util.concurrent.ConcurrentHashMap<String, Invite>()

    fun getInvite(key: String?): Invite? = key?.let { invites[it] }

    fun putInvite(key: String, invite: Invite) {
        invites[key] = invite
    }

    fun removeInvite(key: String) {
        invites.remove(key)
    }

    companion object {
        @JvmStatic
        val instance = InviteRepository()
    }
}
