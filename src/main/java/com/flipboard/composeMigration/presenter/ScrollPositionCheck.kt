package com.flipboard.composeMigration.presenter

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Reports whether the list was scrolled up since the last check
 * and stores the current position for the next one.
 */
internal class ScrollPositionCheck(
    private val listState: LazyListState,
    private val previousIndex: MutableState<Int>,
    private val previousOffset: MutableState<Int>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // A changed index decides alone, with a lower index meaning up. On the same index, an
        // equal or smaller offset counts as up, so no movement returns true.
        val scrolledUp = if (previousIndex.value != listState.firstVisibleItemIndex) {
            previousIndex.value > listState.firstVisibleItemIndex
        } else {
            previousOffset.value >= listState.firstVisibleItemScrollOffset
        }
        previousIndex.value = listState.firstVisibleItemIndex
        previousOffset.value = listState.firstVisibleItemScrollOffset
        return scrolledUp
    }

}
