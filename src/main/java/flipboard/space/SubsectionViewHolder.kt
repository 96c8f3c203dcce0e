/*
 * Holds one subsection title and its underline. bind and setSelected color the title with the
 * theme's selected or unselected color. The underline is shown only when underlining is enabled
 * and the row is selected. A title click marks this row selected at once and reports its adapter
 * position back to the adapter.
 */
package flipboard.space

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import res.ColorRes2
import res.LayoutIds
import res.ViewIds
import theme.ThemeUtil

internal class SubsectionViewHolder(
    parent: ViewGroup, private val underlineEnabled: Boolean,
    onPositionSelected: (Int) -> Unit
) : RecyclerView.ViewHolder(
    LayoutInflater.from(
        parent.context
    ).inflate(LayoutIds.topic_space_subsections_bar_item, parent, false)
) {
    private val titleText: TextView
    private val underline: View = itemView.findViewById(ViewIds.topic_space_subsections_bar_title_underline)
    /**
     * Both theme colors are resolved once per holder, not on every bind.
     */
    private val selectedColor: Int = ThemeUtil.getThemeColor(itemView.context, ColorRes2.text_color_selected)
    private val unselectedColor: Int = ThemeUtil.getThemeColor(itemView.context, ColorRes2.text_color_unselected)
    fun bind(subsection: ValidSectionLink, selected: Boolean) {
        setSelected(selected)
        titleText.text = subsection.title
    }

    private fun setSelected(selected: Boolean) {
        titleText.setTextColor(
            if (selected) {
                selectedColor
            } else {
                unselectedColor
            }
        )
        underline.visibility =
            if (underlineEnabled && selected) {
                View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the underline's space, so the row's size
                // doesn't change with selection.
                View.INVISIBLE
            }
    }

    /**
     * This init block runs after the property initializers above it, in declaration order, and it
     * assigns titleText before any bind can happen.
     */
    init {
        titleText = itemView.findViewById(ViewIds.topic_space_subsections_bar_title_text) as TextView
        titleText.setOnClickListener { onTitleClicked(onPositionSelected) }
    }

    private fun onTitleClicked(onPositionSelected: (Int) -> Unit) {
        setSelected(true)
        // The position is read at click time, so it reflects any moves since the row was bound.
        onPositionSelected.invoke(adapterPosition)
    }

}
