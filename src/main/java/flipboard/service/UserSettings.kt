/*
 * Extends ServiceRequest for a user session, passing null, and adds a localOnly flag defaulting to
 * false.
 */
package flipboard.service

class UserSettings @JvmOverloads constructor(user: UserSession, val localOnly: Boolean = false) : ServiceRequest(user, null) {
}
