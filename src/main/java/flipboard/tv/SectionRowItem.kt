/*
 * Row model of SECTION_ROW type holding one section link, settable only inside this class.
 */
package flipboard.tv

import com.flipboard.data.models.ValidSectionLink
import flipboard.tv.HomeContentAdapter.Companion.ViewType

class SectionRowItem protected constructor() : RowItem(ViewType.SECTION_ROW) {
    lateinit var sectionLink: ValidSectionLink
        private set
}
