/*
 * Completes a flip submission. It notifies the listener only when the flip went to the flipboard
 * service, and always forwards the failure to onError.
 */
package com.flipboard.flip_compose.viewmodel

import app.feed.item.SourceService
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.MentionLink

/** Result handler for submit content for flip call */
internal class SubmitFlipResultHandler(
    private val url: String?,
    private val viewModel: ZentaFenViewModel,
    private val magazines: List<Magazine>,
    private val text: String,
    private val mentions: List<MentionLink>,
    private val onError: (Throwable?) -> Unit,
    private val failure: Throwable?
) {
    suspend fun handleResult() {
        // A null url or another service skips the listener. Otherwise the listener, if present,
        // gets the successful magazines, the text flag, and the mention count.
        if (url == SourceService.flipboard.name) {
            viewModel.getFlipComposeListenerOrNull()?.onMagazinesSelected(
                magazines,
                text.isNotEmpty(),
                mentions.size
            )
        }
        // Called on every path, with null when nothing failed.
        onError(failure)
    }
}
