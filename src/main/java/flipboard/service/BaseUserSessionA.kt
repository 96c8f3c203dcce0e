/*
 * ServiceRequest subclass that only passes its user session to the parent.
 */
package flipboard.service

class BaseUserSessionA(user: UserSession) : ServiceRequest(user)
