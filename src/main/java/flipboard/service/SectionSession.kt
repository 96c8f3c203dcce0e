/*
 * A SectionSessionBase built from a user session and a section.
 */
package flipboard.service

class SectionSession(userSession: UserSession, section: Section) : SectionSessionBase(userSession, section)
