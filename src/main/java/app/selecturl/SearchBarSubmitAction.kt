/*
 * Click handler that runs onClear synchronously and then launches the scroll-to-top animation on
 * scope, so invoke returns before the scroll finishes.
 */
package app.selecturl

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchBarSubmitAction(
    private val onClear: () -> Unit,
    private val scope: CoroutineScope,
    private val scrollState: LazyListState
) : () -> Unit {
    override fun invoke() {
        onClear()
        // Scroll the list back to the first item.
        scope.launch {
            SearchBarScrollCoroutine(scrollState).invokeSuspend()
        }
    }
}
