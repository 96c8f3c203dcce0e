/*
 * Holds the flips list and the latest fetch result for one CommentaryTarget, and exposes both as
 * read-only flows. setCommentItem must come before refresh, because commentItem is lateinit and
 * refresh reads it. Each refresh launches in viewModelScope, asks the repository for flips, then
 * writes the list first and the result second.
 */
package com.flipboard.commentary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import comments.CommentaryTarget
import com.flipboard.data.models.Commentary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FlipsCommentaryViewModel(private val commentaryRepository: CommentaryRepository) : ViewModel() {
    lateinit var commentItem: CommentaryTarget
        private set
    private val commentaries = MutableStateFlow<List<Commentary>>(emptyList())
    private val state = MutableStateFlow<CommentaryResult2>(CommentaryResult2.Empty)

    fun setCommentItem(commentItem: CommentaryTarget) {
        this.commentItem = commentItem
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            commentaryRepository.getFlips(commentItem)
                .also {
                    // Both values come from one repository pair, so an Error result still replaces
                    // the list with whatever list the pair carries.
                    commentaries.value = it.first
                    state.value = it.second
                }
        }
    }

    fun observeState(): StateFlow<CommentaryResult2> = state.asStateFlow()

    /** Clears a shown error, so it is not shown again. */
    fun resetState() {
        state.value = CommentaryResult2.Empty
    }

    fun observeCommentaries(): Flow<List<Commentary>> = commentaries.asStateFlow()
}
