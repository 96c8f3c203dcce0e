package dk

/**
 * Whether the text matches a search term the way mention suggestions do: the whole text or any of
 * its words starts with the term ("jo" matches "Mary Jones"). Null text matches nothing.
 */
fun String?.matchesSearchTerm(term: String, ignoreCase: Boolean): Boolean =
    this != null && (startsWith(term, ignoreCase) || split(' ').any { it.startsWith(term, ignoreCase) })
