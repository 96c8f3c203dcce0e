package app.startup

/**
 * String helpers for usage events.
 */
object StringUtil {
    private const val AUTH_PREFIX = "auth/"

    /** The value without its "auth/" prefix; null stays null. */
    @JvmStatic
    fun clean(value: String?): String? =
        if (value != null && value.startsWith(AUTH_PREFIX)) value.substring(AUTH_PREFIX.length) else value
}
