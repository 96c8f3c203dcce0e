package com.flipboard.evsafen

import com.flipboard.networking.flap.data.BoardResult
import com.flipboard.networking.flap.data.ErrorResponse
import com.flipboard.networking.flap.data.TocResult
import app.net.CallResult
import network.FlapApi

class CustomFeedRepository(private val flapService: FlapApi) {
    /**
     * Creates a board from the given sources and returns the first board in the response, or null
     * when the request fails.
     */
    suspend fun createCustomFeed(title: String, description: String?, sourceIds: List<String>): TocResult? {
        val result = flapService.createBoard(title, description.orEmpty(), sourceIds) as? CallResult.Success<BoardResult, ErrorResponse>
            ?: return null
        return result.body!!.boards.first()
    }
}
