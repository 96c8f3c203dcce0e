/*
 * Displays the likes total as the size of an observed comment list.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.commentary.LikesCountDisplay
import com.flipboard.data.models.Commentary

/** Shows how many likes are in a sheet. */
internal class LikesSheetCountItem(
    private val likes: State<List<Commentary>>,
) {
    @Composable
    fun renderLikesCount() {
        // Reading value during composition recomposes the count when the list changes.
        LikesCountDisplay(likesCount = likes.value.size)
    }
}
