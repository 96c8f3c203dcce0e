/*
 * Divider row whose selected state sets whether the divider shows; the divider starts hidden by
 * default.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType

class DividerPackageItem(private var showDivider: Boolean = false) : PackageItem(ViewType.DIVIDER, false, false, false), Selectable {
    override fun isSelected(): Boolean = showDivider

    override fun setSelected(isSelected: Boolean) {
        showDivider = isSelected
    }
}
