package com.flipboard.commentary

import com.flipboard.networking.flap.data.FlapResult

/**
 * Empty is the starting value in both commentary view models and what a fetch that went through
 * reports; Error wraps the Flap result of a fetch that failed.
 */
sealed class CommentaryResult2 {
    object Empty : CommentaryResult2()
    class Error(val flapResult: FlapResult) : CommentaryResult2()
}
