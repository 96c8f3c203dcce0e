/*
 * Row model listing the section links shown in a publisher grid.
 */
package flipboard.tv

import com.flipboard.data.models.ValidSectionLink
import flipboard.tv.HomeContentAdapter.Companion.ViewType

internal class PublisherGridRow(val sectionLinks: List<ValidSectionLink>) :
    RowItem(ViewType.PUBLISHER_GRID_ROW)
