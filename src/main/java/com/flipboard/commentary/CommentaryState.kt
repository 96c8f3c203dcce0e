/*
 * Commentary screen state: idle, loading, or failed with a CommentFailureReason.
 */
package com.flipboard.commentary

import app.commentary.CommentFailureReason

sealed class CommentaryState {
    object Idle : CommentaryState()
    object Loading : CommentaryState()
    class Failure(val failureReason: CommentFailureReason) : CommentaryState()
}
