/*
 * Row model for a group title, optionally linking to a section.
 */
package flipboard.tv

import com.flipboard.data.models.ValidSectionLink
import flipboard.tv.HomeContentAdapter.Companion.ViewType

class GroupHeaderItem(val title: String, val link: ValidSectionLink? = null) : RowItem(ViewType.GROUP_HEADER)
