package com.flipboard.commentary

import app.commentary.CommentFailureReason as FailureReason

/**
 * Idle and Loading carry no data; only Failure holds a reason.
 */
sealed class CommentaryState {
    object Idle : CommentaryState()
    object Loading : CommentaryState()
    class Failure(val failureReason: FailureReason) : CommentaryState()
}
