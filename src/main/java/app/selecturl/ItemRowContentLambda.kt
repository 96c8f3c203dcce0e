/*
 * Renders an UploadedImage row from the imageUrl of an UploadedImageParams request, passing
 * onClick through.
 */
package app.selecturl

import androidx.compose.runtime.Composable
import app.flip.FlipRequests
import androidx.compose.foundation.layout.RowScope

internal class ItemRowContentLambda(
    private val request: FlipRequests,
    private val onClick: () -> Unit
) {
    @Composable
    fun renderItemRow(buttonScope: RowScope) {
        // Throws ClassCastException if request is any other FlipRequests type.
        val uploadedImage = request as FlipRequests.UploadedImageParams
        UploadedImage(FlipRequests.UploadedImage(uploadedImage.imageUrl), onClick)
    }
}
