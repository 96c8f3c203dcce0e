/*
 * Reports a fixed "No Image" error to the callback, then resets the view model's status flow to
 * Default.
 */
package com.flipboard.flip_compose.viewmodel

import app.flip.FlipRequests

class NoImageErrorContinuation(
    private val onError: (Throwable) -> Unit,
    private val model: ZentaFenViewModel,
) {
    suspend operator fun invoke() {
        onError.invoke(RuntimeException("No Image"))
        model.statusFlow.emit(FlipRequests.Default)
    }
}
