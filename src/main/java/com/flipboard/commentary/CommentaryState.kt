package com.flipboard.commentary

import comments.FailureReason

/**
 * Idle and Loading carry no data; only Failure holds a reason.
 */
sealed class CommentaryState {
    object Idle : CommentaryState()
    object Loading : CommentaryState()
    class Failure(val failureReason: FailureReason) : CommentaryState()
}
