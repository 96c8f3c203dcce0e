/*
 * Inflates the package divider layout; bind does nothing, so the row always shows only its static
 * layout.
 */
package app.feed

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.service.Section
import res.LayoutIds

class PackageDividerViewHolder(parent: ViewGroup) : BaseItemViewHolder(itemView = LayoutInflater.from(parent.context).inflate(LayoutIds.package_divider, parent, false)) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // Nothing to do
    }
}
