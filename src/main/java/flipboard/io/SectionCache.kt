package flipboard.io

import flipboard.service.Section
import java.util.concurrent.ConcurrentHashMap

/**
 * The user's sections in memory, by remote id, kept in step with the sections table by
 * UserSession.
 */
object SectionCache {
    private val sections = ConcurrentHashMap<String, Section>()

    /** Adds [section]; an already cached one for the same id is replaced only when [replace]. */
    @JvmStatic
    fun put(section: Section, replace: Boolean) {
        val id = section.remoteId ?: return
        if (replace) {
            sections[id] = section
        } else {
            sections.putIfAbsent(id, section)
        }
    }

    @JvmStatic
    fun update(section: Section) = put(section, true)

    @JvmStatic
    fun remove(section: Section) {
        val id = section.remoteId ?: return
        sections.remove(id)
    }

    @JvmStatic
    fun clear() {
        sections.clear()
    }
}
