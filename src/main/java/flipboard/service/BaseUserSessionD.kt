/*
 * ServiceRequest subclass that only passes its user session to the parent.
 */
package flipboard.service

class BaseUserSessionD(user: UserSession) : ServiceRequest(user)
