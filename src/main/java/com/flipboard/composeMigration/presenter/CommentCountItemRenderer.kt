package com.flipboard.composeMigration.presenter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import app.commentary.CommentItemViews

internal class CommentCountItemRenderer(private val count: Int) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // The count is fixed at construction, so every recomposition of this item shows that same
        // value.
        CommentItemViews.commentCount(count, p2, 0)
    }
}
