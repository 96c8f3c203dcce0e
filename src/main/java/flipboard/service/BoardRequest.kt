package flipboard.service

/** A board of the user was created; names it by remote id. */
class BoardRequest(user: UserSession, val boardRemoteId: String?) : ServiceRequest(user)
