package flipboard.gui.section

/**
 * Joins the first [limit] names with ", " and adds "+N" for the ones left out; null when there
 * are no names.
 */
fun formatNameList(names: List<String>, limit: Int): String? {
    if (names.isEmpty()) return null
    val shown = names.take(limit).joinToString(", ")
    return if (names.size > limit) "$shown +${names.size - limit}" else shown
}
