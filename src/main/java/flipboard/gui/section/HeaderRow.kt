package flipboard.gui.section

import flipboard.gui.section.SectionListAdapter.Companion.HEADER_ROW_TYPE

/**
 * Header row; usually labels a section
 */
class HeaderRow(val title: String?, val subtitle: String? = null, val doAction: () -> Unit = {}) :
    SectionItemBase(HEADER_ROW_TYPE)
