package flipboard.gui.section

/**
 * Time the user spent reading in a section outside its feed (an opened item, a video, a custom
 * tab), reported so the section's usage adds it up.
 *
 * @param sectionId remote id of the section the time belongs to
 * @param progressDelta milliseconds to add to the section's reading time
 */
data class SectionProgressEvent(val sectionId: String, val progressDelta: Long)
