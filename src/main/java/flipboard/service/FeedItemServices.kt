/*
 * Resolves a feed item's service through the current user's matching account, else null.
 */
package flipboard.service

import flipboard.model.FeedItem

fun FeedItem.getAccountServiceName(): String? = FlipboardManager.instance
    .currentUser.findAccount(this.service)?.service
