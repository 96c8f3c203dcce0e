package flipboard.tv

import com.flipboard.data.models.ValidSectionLink

class SectionRowItem protected constructor() : RowItem(null) {
    /**
     * Read by SectionRowHolder; only this class can assign it.
     */
    lateinit var sectionLink: ValidSectionLink
        private set
}
