package flipboard.service

/**
 * Request bound to one section; the base class gets null as its second argument.
 */
class SectionRequest(
    user: UserSession,
    val section: Section
) : ServiceRequest(user, null)

/**
 * An update sent on UserSession.updates. Carries the session it came from, and an optional value
 * for the receiver; the subclass says what changed.
 */
open class ServiceRequest @JvmOverloads constructor(val user: UserSession, val payload: Any? = null)

/** The user's activity (magazines, counts) changed. */
class ActivityRequest(user: UserSession) : ServiceRequest(user)

/** A magazine of the user changed; names it by remote id. */
class MagazineRequest(user: UserSession, val magazineRemoteId: String?) : ServiceRequest(user)

/** The session itself (user info, unread notifications) changed. */
class SessionRequest(user: UserSession) : ServiceRequest(user)

/** The user's profile changed. */
class ProfileRequest(user: UserSession) : ServiceRequest(user)

/** A topic of a section was picked, to be placed on a board for its root topic. */
class SectionTopicRequest(user: UserSession, val section: Section, val rootTopicId: String, val topicId: String?) : ServiceRequest(user)

/** The recommended boards were dropped. */
class RecommendedBoardsCleared(user: UserSession) : ServiceRequest(user)
