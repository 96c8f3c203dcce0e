package flipboard.service

/** Sent on UserSession.updates after the title or description of a user's magazine was edited. */
class SectionEditEvent(userSession: UserSession, section: Section) : SectionSessionBase(userSession, section)
