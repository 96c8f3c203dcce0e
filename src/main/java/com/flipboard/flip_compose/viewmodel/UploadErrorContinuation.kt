/*
 * Hands the stored upload error to the callback, then emits Default so the view model's status
 * resets.
 */
package com.flipboard.flip_compose.viewmodel

import app.flip.FlipRequests

class UploadErrorContinuation(
    private val onError: (Throwable) -> Unit,
    private val error: Throwable,
    private val model: ZentaFenViewModel,
) {
    suspend operator fun invoke() {
        onError.invoke(error)
        model.statusFlow.emit(FlipRequests.Default)
    }
}
