/*
 * Stores per-id "seen" flags for user communications in the global shared preferences under
 * has_seen_user_comm_<id>; ids never stored read as false.
 */
package app.startup

import flipboard.service.SettingsPrefs

object UserCommSeenStore {

    private fun prefKey(id: String) = "has_seen_user_comm_$id"

    fun hasSeenUserComm(id: String) =
        SettingsPrefs.getGlobalSharedPrefs().getBoolean(prefKey(id), false)

    fun setSeenUserComm(id: String, hasSeen: Boolean) {
        SettingsPrefs.getGlobalSharedPrefs().edit().putBoolean(prefKey(id), hasSeen).apply()
    }
}
