/*
 * Holds the source list and a mutable feed draft, and sends the draft to the repository when
 * asked. toggleSource keeps each item's selected flag and the draft's id set matched, so one call
 * is needed for each tap.
 */
package com.flipboard.evsafen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.evsafen.SourceItem
import flipboard.service.FlipboardManager
import kotlinx.coroutines.launch

class CustomFeedViewModel(
    private val feedRepository: CustomFeedRepository,
    private val sourcesRepository: SectionMapper
): ViewModel() {
    /**
     * Mapped once, at construction, from whoever is the current user at that moment.
     */
    val sourceItems = sourcesRepository.mapSections(FlipboardManager.instance.currentUser)

    private var draft: FeedDraft = FeedDraft()

    fun createFeed() {
        // The draft is read inside the coroutine, and the call is cancelled if the view model is
        // cleared first.
        viewModelScope.launch {
            feedRepository.createCustomFeed(
                draft.title,
                draft.description,
                draft.sourceIds.toList()
            )
        }
    }

    fun updateTitle(title: String) {
        draft.title = title
    }

    /**
     * Flips the source's selection and keeps the draft's source ids in step with it.
     */
    fun toggleSource(item: SourceItem) {
        item.selected = !item.selected
        if (item.selected) draft.sourceIds.add(item.remoteId) else draft.sourceIds.remove(item.remoteId)
    }

}
