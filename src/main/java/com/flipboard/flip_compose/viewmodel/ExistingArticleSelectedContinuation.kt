/*
 * Builds one flip-parameter request from the article fields and emits it on the view model's
 * statusFlow. The isNew flag chooses between a new-article request and an existing-article
 * request.
 */
package com.flipboard.flip_compose.viewmodel

import app.flip.FlipRequests

/** Continuation for handling new or existing article selected for flip */
private class ExistingArticleSelectedContinuation(
    private val isNew: Boolean,
    private val viewModel: ZentaFenViewModel,
    private val contentType: String,
    private val title: String,
    private val body: String,
    private val author: String,
    private val publisher: String,
    private val caption: String,
    private val credit: String,
    private val thumbnail: String,
    private val timestamp: Long,
    private val articleId: String,
    private val articleUrl: String
) {
    /**
     * Emits exactly one request per call. The function suspends because emit is a suspending call.
     */
    suspend fun emitParams() {
        // On the new path, the image flag is true only when contentType is exactly "image". Any
        // other value yields false.
        if (isNew) {
            viewModel.statusFlow.emit(
                FlipRequests.NewFlipParams(
                    title,
                    body,
                    contentType == "image",
                    author,
                    publisher,
                    caption,
                    credit,
                    thumbnail,
                    timestamp
                )
            )
        } else {
            // The existing-article request carries articleId and articleUrl in place of body and
            // the image flag, so contentType is not used on this path.
            viewModel.statusFlow.emit(
                FlipRequests.ExistingFlipParams(
                    title,
                    articleId,
                    articleUrl,
                    author,
                    publisher,
                    caption,
                    credit,
                    thumbnail,
                    timestamp
                )
            )
        }
    }
}
