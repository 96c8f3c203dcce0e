/*
 * Stores one integer onboarding state in global prefs under a single key; -1 means never set or
 * cleared. Writes use apply, so the new value is visible in memory immediately and written to disk
 * asynchronously.
 */
package app.startup

import flipboard.service.SettingsPrefs

object OnboardingPrefs {
    fun setOnboardingState(onboardingStateNumber: Int) {
        val sharedPrefs = SettingsPrefs.getGlobalSharedPrefs()
        val editor = sharedPrefs.edit()
        editor.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", onboardingStateNumber)
        editor.apply()
    }

    @JvmStatic
    val onboardingState: Int
        get() = SettingsPrefs.getGlobalSharedPrefs().getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", -1)

    // States 0 and 3 mark the start of onboarding
    val isOnboardingStartState: Boolean
        get() {
            // The unset value -1 falls to false.
            return when (onboardingState) {
                0, 3 -> true
                else -> false
            }
        }

    fun clearOnboardingState() {
        val sharedPrefs = SettingsPrefs.getGlobalSharedPrefs()
        val editor = sharedPrefs.edit()
        editor.remove("flipboard.app.PREF_KEY_ONBOARDING_STATE")
        editor.apply()
    }
}
