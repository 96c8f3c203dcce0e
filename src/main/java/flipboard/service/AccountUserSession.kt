/*
 * ServiceRequest tied to a user session that also carries an Account.
 */
package flipboard.service

class AccountUserSession(user: UserSession, val account: Account) :
    ServiceRequest(user)
