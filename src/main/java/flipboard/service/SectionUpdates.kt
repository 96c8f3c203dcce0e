package flipboard.service

/**
 * Has [section] fetched again: with [force] at once (its listeners hear the trigger, [fromUser]
 * marks a refresh the user asked for), otherwise on its next use.
 */
fun updateSection(section: Section, force: Boolean, fromUser: Boolean) {
    if (force) {
        section.requestRefresh(fromUser)
    } else {
        section.isForceRefresh = true
    }
}
