package flipboard.tv

import com.flipboard.data.models.ValidSectionLink
import flipboard.tv.HomeContentAdapter.Companion.ViewType

/**
 * Three tiles that navigate to new screens on click.
 */
internal class SectionGridRow(val sectionLinks: List<ValidSectionLink>) : RowItem(ViewType.SECTION_GRID_ROW)
