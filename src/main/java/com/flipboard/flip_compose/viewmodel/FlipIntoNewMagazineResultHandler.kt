/*
 * Reports a finished flip into a new magazine to the view model's listener, if there is one, and
 * then passes the captured failure to the error callback.
 */
package com.flipboard.flip_compose.viewmodel

import com.flipboard.data.models.Magazine

/** Result handler for submit content for flip into new magazine call */
internal class FlipIntoNewMagazineResultHandler(
    private val viewModel: ZentaFenViewModel,
    private val magazines: List<Magazine>,
    private val text: String,
    private val mentions: List<String>,
    private val onError: (Throwable?) -> Unit,
    private val failure: Throwable?
) {
    suspend fun handleResult() {
        // The listener receives the successful magazines, whether any text was entered, and how
        // many mentions there were.
        viewModel.getFlipComposeListenerOrNull()?.onMagazinesSelected(
            magazines,
            text.isNotEmpty(),
            mentions.size
        )
        // Runs on every path; failure is null when the flip succeeded.
        onError(failure)
    }
}
