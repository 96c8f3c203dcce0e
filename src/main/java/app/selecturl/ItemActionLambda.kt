/*
 * Renders one lazy-list item as an ItemRow whose content ItemRowActionLambda builds from the same
 * request and click handler.
 */
package app.selecturl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.flip.FlipRequests

internal class ItemActionLambda(
    private val request: FlipRequests,
    private val onClick: () -> Unit
) {
    @Composable
    fun renderAction(item: LazyItemScope) {
        ItemRow { ItemRowActionLambda(request, onClick).renderActionRow(this) }
    }
}
