package app.feed

import app.feed.PackageLayout.Companion.ViewType

/**
 * An item in the feed which is mapped to a view type.
 */
abstract class PackageItem(val type: ViewType, val fullWidth: Boolean, val clickable: Boolean, val selectable: Boolean)
