/*
 * Sealed entry type: either a section paired with its followed flag, or a bare integer index.
 */
package flipboard.gui.board

import flipboard.service.Section

internal sealed class BoardEntry {
    class SectionEntry(val section: Section, val followed: Boolean) : BoardEntry()

    class IndexEntry(val index: Int) : BoardEntry()
}
