/*
 * Base holder for feed rows; each subclass binds a package item and its section.
 */
package app.feed

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

abstract class BaseItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(pkgItem: PackageItem, section: Section)
}
