package invites

import flipboard.model.Invite

/** The contributor invites the user received and has not yet accepted or dismissed. */
class InviteService {
    private val invites = LinkedHashMap<String, Invite>()

    fun addInvite(invite: Invite) {
        invite.id?.let { invites[it] = invite }
    }

    fun findInvite(inviteId: String?): Invite? = invites[inviteId]

    /** The invite to the magazine with this section key (its target or remote id), if any. */
    fun getInvite(sectionKey: String?): Invite? =
        invites.values.firstOrNull { sectionKey != null && it.magazineTarget == sectionKey }

    fun dismissInvite(inviteId: String?) {
        invites.remove(inviteId)
    }

    companion object {
        @JvmField
        val instance = InviteService()

        @JvmStatic
        fun getInstance(): InviteService = instance
    }
}
