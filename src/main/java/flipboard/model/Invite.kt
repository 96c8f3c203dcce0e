package flipboard.model

/**
 * An invitation to contribute to a magazine: the magazine it is for and the token that accepts
 * it. A plain class, so each invite is equal only to itself (see [invalidInvite]).
 */
class Invite(
    var id: String? = null,
    var magazineTarget: String? = null,
    var inviteToken: String? = null,
    /** The magazine's title, shown in the login prompt before accepting. */
    var title: String? = null,
    /** Shown when accepting the invite failed. */
    var inviteFailureMessage: String? = null,
)

/** Stands for an invite that could not be accepted; its section shows the invite page all the same. */
@JvmField
val invalidInvite = Invite()
