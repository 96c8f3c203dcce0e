/*
 * Contract for per-section state: titles, a source, flag and view-state maps keyed by Section, a
 * flag setter and an enabled switch.
 */
package app.startup

import flipboard.gui.section.SectionState
import flipboard.service.Section

interface SectionStateStore {
    val sectionTitles : Map<Section,String>
    val sectionSource : String?
    val sectionFlags : MutableMap<Section, Boolean>
    val sectionViews : MutableMap<Section, SectionState>
    fun setFlag(flag: Boolean)
    val isEnabled : Boolean
}
