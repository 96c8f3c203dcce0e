/*
 * Inflates its row layout into this horizontal container and caches the child views as read-only
 * properties. Whoever binds a row can then set image, text and click handlers on them directly,
 * without looking them up again.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import res.LayoutIds
import res.ViewIds

/**
 * One section row of the favorites reorder sheet: image, title with its personalize icon, the
 * personalize and remove buttons and the drag handle.
 */
class FavoritesReorderItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    val itemImageView: ImageView
    val titleTextView: TextView
    val titleIconView: View
    val personalizeButton: View
    val removeButton: ImageView
    val reorderHandleView: View

    init {
        // Inflation must come first. Passing true attaches the children to this layout, and
        // without that the lookups below would find nothing.
        LayoutInflater.from(context).inflate(LayoutIds.favorites_reorder_item, this, true)
        itemImageView = findViewById(ViewIds.favorites_reorder_item_image)
        titleTextView = findViewById(ViewIds.favorites_reorder_item_title)
        titleIconView = findViewById(ViewIds.favorites_reorder_item_title_icon)
        personalizeButton = findViewById(ViewIds.favorites_reorder_item_personalize)
        removeButton = findViewById(ViewIds.favorites_reorder_item_remove)
        reorderHandleView = findViewById(ViewIds.favorites_reorder_item_handle)
    }
}
