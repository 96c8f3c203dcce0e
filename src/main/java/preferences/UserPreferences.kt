package preferences

/** The user's preferences, read and written by key. */
interface UserPreferences {
    /** The value stored under [preference], or [defaultValue] when none is. */
    fun getInt(preference: PreferenceKeys, defaultValue: Int): Int

    fun putInt(preference: PreferenceKeys, value: Int)
}
