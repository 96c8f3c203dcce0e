package util

import android.content.SharedPreferences

object RxUtils {
    /**
     * The stored string set under key, or null when none is stored. The set belongs to the
     * preferences: callers must not change it.
     */
    @JvmStatic
    fun getStringSet(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSet(key, null)
}
