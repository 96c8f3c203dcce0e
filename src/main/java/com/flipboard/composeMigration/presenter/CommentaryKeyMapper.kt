package com.flipboard.composeMigration.presenter

import com.flipboard.data.models.Commentary

/** Maps a comment to its id. */
internal object CommentaryKeyMapper : (Commentary) -> Any {
    /**
     * A comment with a null id throws NullPointerException here.
     */
    override fun invoke(it: Commentary): Any = it.id!!
}
