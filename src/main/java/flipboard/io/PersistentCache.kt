/*
 * Keeps values as JSON strings in one private SharedPreferences file and reads them back through
 * JsonUtil or Gson. getCache lazily creates the single instance with double-checked locking, using
 * FlipboardManager's app context. Every write goes through apply, so the values are visible to
 * readers at once while the disk write happens later.
 */
package flipboard.io

import android.content.Context
import android.content.SharedPreferences
import flipboard.service.FlipboardManager
import json.JsonUtil
import java.lang.reflect.Type

/**
 * Small key/value store that survives restarts: each value is kept as JSON in its own shared
 * preferences file. Holds the home carousel favorites and their version.
 */
class PersistentCache private constructor(private val prefs: SharedPreferences) {

    fun <T> get(key: String, clazz: Class<T>): T? = JsonUtil.fromJson(prefs.getString(key, null), clazz)

    /**
     * Used for generic types such as a list of models, where a Class can't carry the element type.
     * A missing key gives null.
     */
    fun getOfType(key: String, type: Type): Any? =
        prefs.getString(key, null)?.let { JsonUtil.gson().fromJson<Any>(it, type) }

    fun put(key: String, value: Any) {
        prefs.edit().putString(key, JsonUtil.toJsonString(value)).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun getAll(): Map<String, Any> {
        val all = HashMap<String, Any>()
        // The values come back as stored, as JSON strings, not decoded. Null entries are skipped.
        for ((key, value) in prefs.all) {
            if (value != null) all[key] = value
        }
        return all
    }

    companion object {
        private const val PREFS_NAME = "persistent_cache"

        @Volatile
        private var cache: PersistentCache? = null

        @JvmStatic
        fun getCache(): PersistentCache = cache ?: synchronized(this) {
            // The second check inside the lock keeps two racing threads from building two
            // instances.
            cache ?: PersistentCache(
                FlipboardManager.instance.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ).also { cache = it }
        }
    }
}
