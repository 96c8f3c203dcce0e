package flipboard.model

/**
 * An invitation to contribute to the magazine [magazineTarget] (titled [title]), accepted with
 * [inviteToken]. [inviteFailureMessage] says why it can no longer be accepted, when it can't.
 */
class Invite(
    val id: String? = null,
    val magazineTarget: String? = null,
    val inviteToken: String? = null,
    val title: String? = null,
    val inviteFailureMessage: String? = null,
)

/** Stands for an invite that was received but can't be used; compared by identity. */
val invalidInvite = Invite()
