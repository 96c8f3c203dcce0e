package extensions

/** The map stored under key, or an empty map when the value is missing or not a map. */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any>.getMapValue(key: String): Map<String, Any> = this[key] as? Map<String, Any> ?: emptyMap()

fun Map<String, Any>.getBooleanValue(key: String, defaultValue: Boolean): Boolean = this[key] as? Boolean ?: defaultValue

fun Map<String, Any>.getStringValue(key: String, defaultValue: String?): String? = this[key] as? String ?: defaultValue
