package flipboard.service

/**
 * Request bound to one section; the base class gets null as its second argument.
 */
class SectionRequest(
    user: UserSession,
    val section: Section
) : ServiceRequest(user, null)
