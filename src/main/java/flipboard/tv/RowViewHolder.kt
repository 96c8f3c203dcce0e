/*
 * Base row holder; bind receives the row at its position.
 */
package flipboard.tv

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class RowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: RowItem)
}
