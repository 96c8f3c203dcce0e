package dk

import java.security.MessageDigest

/**
 * Helpers for loosely typed (JSON-parsed) maps and strings (also imported as
 * util/toolbox/common/... CollectionUtils).
 */
object CollectionUtils {
    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes of [value], usable as a file name or key.
     */
    @JvmStatic
    fun hash(value: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8))
        val out = StringBuilder(digest.size * 2)
        for (b in digest) {
            out.append(Character.forDigit((b.toInt() shr 4) and 0xf, 16))
            out.append(Character.forDigit(b.toInt() and 0xf, 16))
        }
        return out.toString()
    }

    @JvmStatic
    fun isEmpty(value: CharSequence?): Boolean = value == null || value.isEmpty()

    /**
     * The value under [key] as a string (other values by toString()), or [defaultValue] when it
     * is missing.
     */
    @JvmStatic
    fun getString(map: Map<String, *>?, key: String, defaultValue: String?): String? {
        val value = map?.get(key) ?: return defaultValue
        return value as? String ?: value.toString()
    }

    /**
     * The value under [key] as a boolean (a string "true"/"false" is read too), or [defaultValue]
     * when it is missing or of another kind.
     */
    @JvmStatic
    fun getBoolean(map: Map<String, *>?, key: String, defaultValue: Boolean): Boolean {
        return when (val value = map?.get(key)) {
            is Boolean -> value
            is String -> value.toBooleanStrictOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    /**
     * The nested map under [key], or null when it is missing or not a map.
     */
    @JvmStatic
    fun getMap(map: Map<String, *>?, key: String): Map<String, Any?>? {
        @Suppress("UNCHECKED_CAST")
        return map?.get(key) as? Map<String, Any?>
    }

    @JvmStatic
    fun isNullOrEmpty(value: CharSequence?): Boolean = value == null || value.isEmpty()

    /** The nested map under [key], or null when it is missing or not a map. */
    @JvmStatic
    fun getSubMap(map: Map<String, *>?, key: String): Map<String, Any?>? = getMap(map, key)

    /** The items as a read-only list (Java callers pass an array). */
    @JvmStatic
    fun <T> listOf(vararg items: T): List<T> = items.toList()

    @JvmStatic
    fun max(vararg values: Int): Int = values.maxOrNull() ?: throw IllegalArgumentException("no values")

    /** [value] held within [min]..[max]. */
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Long, min: Long, max: Long): Long = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    /** Null-safe equality. */
    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun toStringOrEmpty(value: Any?): String = value?.toString() ?: ""

    @JvmStatic
    fun toJson(value: Any?): String = json.JsonUtil.toJsonString(value)
}
