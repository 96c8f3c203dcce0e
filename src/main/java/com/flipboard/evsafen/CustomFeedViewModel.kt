package com.flipboard.evsafen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import flipboard.service.FlipboardManager
import kotlinx.coroutines.launch

class CustomFeedViewModel(
    private val feedRepository: CustomFeedRepository,
    private val sourcesRepository: SectionMapper
): ViewModel() {
    /**
     * Read once when the view model is created, so it reflects only the user current at that
     * moment.
     */
    val sourceItems = sourcesRepository.mapSections(FlipboardManager.instance.currentUser)

    private var draft: FeedDraft = FeedDraft()

    fun createFeed() {
        // Runs in viewModelScope, so an unfinished request is cancelled when the view model is
        // cleared.
        viewModelScope.launch {
            feedRepository.createCustomFeed(
                draft.title,
                draft.description,
                xl.s_2.Q0(draft.sourceIds)
            )
        }
    }

}
