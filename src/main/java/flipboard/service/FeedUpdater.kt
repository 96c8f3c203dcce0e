package flipboard.service

/**
 * Entry points that have sections fetched again (see [updateSection]).
 */
object FeedUpdater {
    /** Has [section] fetched again: at once when [force], otherwise on its next use. */
    @JvmStatic
    @JvmOverloads
    fun refreshSection(section: Section, force: Boolean, fromUser: Boolean, itemLimit: Int = 0) {
        updateSection(section, force, fromUser)
    }

    /** Same as [refreshSection]. */
    @JvmStatic
    fun updateFeed(section: Section, force: Boolean, fromUser: Boolean) {
        updateSection(section, force, fromUser)
    }

    /** Same as [refreshSection]. */
    @JvmStatic
    fun updateSection(section: Section, force: Boolean, fromUser: Boolean) {
        flipboard.service.updateSection(section, force, fromUser)
    }

    /** [refreshSection] for each of [sections]; [tocType] says which table of contents asked. */
    @JvmStatic
    @JvmOverloads
    fun updateSections(sections: Collection<Section>, force: Boolean, fromUser: Boolean, tocType: Int = 0) {
        sections.forEach { updateSection(it, force, fromUser) }
    }

    /** Has each of [sections] fetched again at once. */
    @JvmStatic
    @JvmOverloads
    fun refreshSections(sections: Collection<Section>, includeBoosts: Boolean = true, isComeback: Boolean = false) {
        sections.forEach { updateSection(it, true, false) }
    }
}
