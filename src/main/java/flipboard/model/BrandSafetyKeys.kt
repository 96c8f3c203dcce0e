package flipboard.model

import java.util.regex.Pattern

/**
 * Brand-safety lists fetched from the ad server: per language, the keywords an item's text must
 * not contain next to an ad, and the domains whose items never get one.
 */
class BrandSafetyKeys {
    /** Keywords by language code ("en", "fr"...). */
    var keywords: Map<String, List<String>> = emptyMap()

    var domains: List<String> = emptyList()

    @Transient
    private var regexCache: MutableMap<String, Pattern>? = null

    /**
     * One case-insensitive pattern matching any of the language's keywords as whole words (not inside a longer word), or null
     * when the language has none.
     */
    @Synchronized
    fun getRegexForLanguage(language: String): Pattern? {
        val cache = regexCache ?: HashMap<String, Pattern>().also { regexCache = it }
        cache[language]?.let { return it }
        val words = keywords[language]?.filter { it.isNotBlank() }
        if (words.isNullOrEmpty()) {
            return null
        }
        val pattern = Pattern.compile(
            words.joinToString("|", prefix = "(?<![\\p{L}\\p{N}_])(", postfix = ")(?![\\p{L}\\p{N}_])") { Pattern.quote(it.trim()) },
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        cache[language] = pattern
        return pattern
    }
}
