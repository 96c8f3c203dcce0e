/*
 * A ServiceRequest given null as its second argument, keeping the section public.
 */
package flipboard.service

open class SectionSessionBase(userSession: UserSession, val section: Section) : ServiceRequest(userSession, null)
