package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The attribution line of an item view (who shared it, from where, when): bound to an item of a
 * section, and drawn light on dark ([setInverted]) or dark on light.
 */
interface AttributionView {
    fun bind(section: Section, item: FeedItem)

    fun setInverted(inverted: Boolean)
}
