package flipboard.gui.section

import androidx.annotation.DrawableRes
import flipboard.gui.section.SectionListAdapter.Companion.ITEM_ROW_TYPE

/**
 * Standard row; represents an action.
 */
class ActionRow(val actionName: String, val description: String?, @DrawableRes val iconRes: Int, val doAction: () -> Unit) :
    SectionItemBase(ITEM_ROW_TYPE)
