package com.flipboard.composeMigration.presenter

import app.feed.item.MentionTarget

/** Maps a mention to its id. */
internal object MentionKeyMapper : (MentionTarget) -> Any {
    /**
     * The inferred return type must be non-null to satisfy the Any override.
     */
    override fun invoke(it: MentionTarget) = it.id
}
