/*
 * Displays the flips total as the size of an observed comment list.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.commentary.FlipsCountDisplay
import com.flipboard.data.models.Commentary

/** Shows how many flips are in a sheet. */
internal class FlipsSheetCountItem(
    private val commentList: State<List<Commentary>>,
) {
    @Composable
    fun renderFlipsCount() {
        // Reading value during composition makes the count recompose when the list changes.
        FlipsCountDisplay(flipsCount = commentList.value.size)
    }
}
