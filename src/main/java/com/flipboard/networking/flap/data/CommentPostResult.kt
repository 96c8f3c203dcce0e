package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Answer to a posted reply: the new comment's id, or null when the server did not create one.
 */
@Serializable
class CommentPostResult(
    val commentId: String? = null
) : FlapResult()
