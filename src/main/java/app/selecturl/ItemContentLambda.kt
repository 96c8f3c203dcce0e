/*
 * Renders one lazy-list item as an ItemRow whose content ItemRowContentLambda builds from the same
 * request and click handler.
 */
package app.selecturl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.flip.FlipRequests

internal class ItemContentLambda(
    private val request: FlipRequests,
    private val onClick: () -> Unit
) {
    @Composable
    fun renderItem(item: LazyItemScope) {
        ItemRow { ItemRowContentLambda(request, onClick).renderItemRow(this) }
    }
}
