package app.startup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.section.AttributionBadgeView
import res.LayoutIds
import res.ViewIds

/**
 * ActionListItemHolder is a view holder that can be used in a list with an action item layout.
 * @property itemView - The inflated item view.
 * @property titleView - The action item's title view.
 * @property descriptionView - The action item's description view.
 * @property iconView - The action item's icon view.
 * @property badgeView - The action item's badge view.
 * @property selectedIconView - The action item's selected icon (checkmark).
 */
class ActionListItemHolder(parent: ViewGroup) {
    /**
     * Inflated with attachToRoot false, so parent only supplies layout params and the caller must
     * add itemView itself.
     */
    val itemView: View = LayoutInflater.from(parent.context).inflate(LayoutIds.action_list_item, parent, false)
    val titleView: TextView = itemView.findViewById(ViewIds.action_list_item_title)
    val descriptionView: TextView = itemView.findViewById(ViewIds.action_list_item_description)
    val iconView: ImageView = itemView.findViewById(ViewIds.action_list_item_icon)
    val badgeView: AttributionBadgeView = itemView.findViewById(ViewIds.action_list_item_badge)
    /**
     * The layout must contain every one of these ids, or the lookups fail.
     */
    val selectedIconView: View = itemView.findViewById(ViewIds.action_list_item_selected_icon)
}
