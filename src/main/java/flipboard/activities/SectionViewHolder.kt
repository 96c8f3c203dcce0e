/*
 * Sealed base for RecyclerView holders that each bind one TypedItem.
 */
package flipboard.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(item: TypedItem)
}
