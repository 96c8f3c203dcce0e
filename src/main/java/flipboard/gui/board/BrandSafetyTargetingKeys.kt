/*
 * Immutable set of brand-safety targeting values plus shared regexes for splitting on whitespace
 * and trimming non-word edge characters and a trailing apostrophe-s.
 */
package flipboard.gui.board

data class BrandSafetyTargetingKeys(
    val tags: Set<String>,
    val keywords: Set<String>,
    val adjacentTopics: Set<String>,
    val contentUrls: Set<String>,
    val firstContentUrl: String?,
    val isFirstUrlClean: Boolean?,
) {
    companion object {
        val whitespaceRegex: Regex = "\\s+".toRegex()
        val edgePunctuationRegex: Regex = "^[^\\w]+|[^\\w]+$|['’]+s$".toRegex()
    }
}
