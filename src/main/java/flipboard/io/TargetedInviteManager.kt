package flipboard.io

import flipboard.service.SettingsPrefs

/**
 * Counts the user's flips into each magazine (in the global settings), so an invite to add
 * contributors can be offered for the magazines the user keeps flipping into.
 */
object TargetedInviteManager {
    private fun key(magazineId: String) = "targeted_invite_flips_$magazineId"

    @JvmStatic
    fun recordFlip(magazineId: String) {
        val prefs = SettingsPrefs.getGlobalSharedPrefs()
        prefs.edit().putInt(key(magazineId), prefs.getInt(key(magazineId), 0) + 1).apply()
    }

    @JvmStatic
    fun flipCount(magazineId: String): Int = SettingsPrefs.getGlobalSharedPrefs().getInt(key(magazineId), 0)
}
