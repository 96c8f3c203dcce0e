/*
 * Animates the given list back to its first item; it suspends, so it must run inside a coroutine.
 */
package app.selecturl

import androidx.compose.foundation.lazy.LazyListState

internal class SearchBarScrollCoroutine(
    private val scrollState: LazyListState
) {
    suspend fun invokeSuspend() {
        scrollState.animateScrollToItem(0)
    }
}
