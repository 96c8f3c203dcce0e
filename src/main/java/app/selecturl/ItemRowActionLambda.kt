/*
 * Renders an ExistingArticle row from an ExistingFlipParams request, copying its fields into a new
 * FlipRequests.ExistingArticle and passing onClick through.
 */
package app.selecturl

import androidx.compose.runtime.Composable
import app.flip.FlipRequests
import androidx.compose.foundation.layout.RowScope

internal class ItemRowActionLambda(
    private val request: FlipRequests,
    private val onClick: () -> Unit
) {
    @Composable
    fun renderActionRow(buttonScope: RowScope) {
        // Throws ClassCastException if request is any other FlipRequests type.
        val existingFlip = request as FlipRequests.ExistingFlipParams
        // Fields are renamed, e.g. caption to description and thumbnail to imageUrl; author
        // username and avatar stay null.
        ExistingArticle(
            FlipRequests.ExistingArticle(
                url = existingFlip.articleUrl,
                title = existingFlip.title,
                description = existingFlip.caption,
                authorName = existingFlip.author,
                imageUrl = existingFlip.thumbnail,
                authorUsername = null,
                authorAvatarUrl = null,
                dateCreated = existingFlip.timestamp,
                sourceName = existingFlip.publisher,
            ),
            onClick,
        )
    }
}
