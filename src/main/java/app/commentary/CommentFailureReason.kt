package app.commentary

/**
 * Why posting a comment failed: the server flags a toxic comment (code 1108) or an account whose
 * email is not confirmed (code 1109); anything else is OTHER.
 */
enum class CommentFailureReason {
    TOXIC_COMMENT_WARNING,
    UNVERIFIED_USER,
    OTHER,
}
