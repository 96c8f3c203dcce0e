/*
 * A ServiceRequest built from a user session with null as its second argument.
 */
package flipboard.service

class UserScopedTask(userSession: UserSession) : ServiceRequest(userSession, null)
