/*
 * Renders the comment count fixed at construction as a lazy-list item by passing it to
 * CommentCount.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.commentary.CommentCount

internal class CommentCountItemRenderer(private val count: Int) {
    @Composable
    fun LazyItemScope.renderItem() {
        CommentCount(count)
    }
}
