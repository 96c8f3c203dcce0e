/*
 * Adds a companion factory that builds a UserSessionImpl from the given storage and config.
 */
package app.session

import config.SpConfig
import storage.DataStorage

fun UserSession.Companion.createSession(dataStorage: DataStorage, spConfig: SpConfig): UserSession {
    return UserSessionImpl(dataStorage, spConfig)
}
