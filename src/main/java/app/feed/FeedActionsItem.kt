package app.feed

import app.feed.PackageLayout.Companion.ViewType

/**
 * An item which is mapped to the feed actions view.
 */
class FeedActionsItem(internal val enabled: Boolean = false) : PackageItem(ViewType.FEED_ACTIONS, fullWidth = false, clickable = true, selectable = false)
