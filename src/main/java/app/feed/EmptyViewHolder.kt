/*
 * Binds nothing, leaving the row's view exactly as it was created.
 */
package app.feed

import android.view.View
import flipboard.service.Section

class EmptyViewHolder(view: View): BaseItemViewHolder(view) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // no-op
    }
}
