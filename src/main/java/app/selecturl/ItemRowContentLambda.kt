package app.selecturl

import androidx.compose.runtime.Composable
import app.flip.FlipRequests
import v.m0_2

internal class ItemRowContentLambda(
    private val request: FlipRequests,
    private val onClick: () -> Unit
) {
    @Composable
    fun renderItemRow(buttonScope: m0_2) {
        // Throws ClassCastException unless request is FlipRequests.UploadedImageParams; no other
        // subtype is handled here.
        val uploadedImage = request as FlipRequests.UploadedImageParams
        showUploadedImage(uploadedImage, onClick)
    }
}
