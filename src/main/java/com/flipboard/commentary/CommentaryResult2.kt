package com.flipboard.commentary

import com.flipboard.networking.flap.data.FlapResult

/**
 * Empty is the starting value in both commentary view models; Success wraps the fetched result.
 */
sealed class CommentaryResult2 {
    object Empty : CommentaryResult2()
    class Success(val flapResult: FlapResult) : CommentaryResult2()
}
