package app.selecturl

import androidx.compose.runtime.Composable
import app.flip.FlipRequests
import v.m0_2

internal class ItemRowActionLambda(
    private val request: FlipRequests,
    private val onClick: () -> Unit
) {
    @Composable
    fun renderActionRow(buttonScope: m0_2) {
        // Throws ClassCastException unless request is FlipRequests.ExistingFlipParams; other
        // subtypes must not reach this.
        val existingFlip = request as FlipRequests.ExistingFlipParams
        showExistingArticle(existingFlip, onClick)
    }
}
