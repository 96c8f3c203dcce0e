/*
 * Mutable feed draft: title, description and a set of unique source ids.
 */
package com.flipboard.evsafen

class FeedDraft (
    var title: String = "",
    var sourceIds: MutableSet<String> = mutableSetOf(),
    var description: String = "",
)
