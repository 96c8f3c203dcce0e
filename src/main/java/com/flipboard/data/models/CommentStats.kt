/*
 * Holds comment, like and share counts, each null when its key is missing from the input.
 */
package com.flipboard.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CommentStats(
        val commentCount: Int? = null,
        val likeCount: Int? = null,
        val shareCount: Int? = null
)
