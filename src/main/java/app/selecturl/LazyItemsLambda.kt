/*
 * Renders the mention target at index i as a MentionItem with a default Modifier and passes
 * onClick through; i must lie within items.
 */
package app.selecturl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.feed.item.MentionTarget
import app.mentions.MentionItem

class LazyItemsLambda(private val items: List<MentionTarget>, private val onClick: (MentionTarget) -> Unit) {
    @Composable
    fun renderLazyItem(scope: LazyItemScope, i: Int) {
        MentionItem(Modifier, items[i], onClick)
    }
}
