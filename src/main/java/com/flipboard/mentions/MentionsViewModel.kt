/*
 * Keeps a mention-aware text field in step with a MentionTracker and publishes suggestions for the
 * active mention query. Call initialize first to set the service flag and seed the tracker, text
 * and caret. Each edit goes through onMentionInputTextUpdated, which either rebuilds the field
 * after stale mentions are dropped or forwards the edit to the tracker, then starts a search whose
 * results land in mentionsState for getMentions collectors. selectMention, removeMention,
 * insertMentionTrigger and clear each rewrite both Compose states, so the tracker's text and the
 * field's text stay the same.
 */
package com.flipboard.mentions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed.item.MentionTarget
import app.feed.item.MentionTracker
import app.feed.item.SourceService
import app.mentions.MentionsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.launch

class MentionsViewModel(
    private val mentionsRepository: MentionsRepository,
) : ViewModel() {

    /**
     * The whole TextFieldValue is replaced on every change, with the tracker's text as the source
     * whenever the tracker reshapes the text.
     */
    private var textFieldValueState: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue())
    private val mentionsState = MutableStateFlow<List<MentionTarget>>(emptyList())
    private var mentionsString = MentionTracker()
    private val mentionsStringState: MutableState<MentionTracker> = mutableStateOf(mentionsString)
    /**
     * Stays true until initialize runs with another service id, and is passed to every
     * onTextChanged call.
     */
    private var flipboardServiceSelected = true

    fun getMentionsStringState(): MutableState<MentionTracker> = mentionsStringState

    fun initialize(serviceId: String, initialMentionsString: MentionTracker = MentionTracker()) {
        flipboardServiceSelected = (serviceId == SourceService.flipboard.name)
        mentionsString = initialMentionsString
        mentionsStringState.value = initialMentionsString

        // The caret goes to the end of the seeded text, e.g. a 7-character text gives selection 7.
        textFieldValueState.value =
            TextFieldValue(
                text = mentionsString.text,
                selection = TextRange(mentionsString.text.length),
            )
    }

    fun getMentions(): Flow<List<MentionTarget>> = mentionsState.buffer()

    fun onMentionInputTextUpdated(textFieldValue: TextFieldValue) {
        val selection = textFieldValue.selection
        // Any result above -1 makes the field take the tracker's rebuilt text, not the text that
        // was typed.
        val stalePos =
            mentionsString.removeStaleMentions(textFieldValue.text, selection.start, selection.end)
        if (stalePos > -1) {
            // The previous composition is carried over so an IME composition in progress is kept
            // on the rebuilt value.
            val composition = textFieldValueState.value.composition
            val selectedMention =
                TextFieldValue(
                    text = mentionsString.text,
                    selection =
                        if (stalePos > mentionsString.text.length) {
                            // A position past the end of the rebuilt text falls back to 0, e.g.
                            // position 12 on a 10-character text puts the caret at 0.
                            TextRange(0)
                        } else {
                            TextRange(stalePos)
                        },
                    composition = composition,
                )
            textFieldValueState.value = selectedMention
            mentionsStringState.value = mentionsString
        } else {
            // Normal edits go to the tracker with the raw selection so it can start, extend or end
            // a mention query.
            mentionsString.onTextChanged(
                textFieldValue.text,
                selection.start,
                selection.end,
                flipboardServiceSelected,
            )
            textFieldValueState.value = textFieldValue
            mentionsStringState.value = mentionsString
        }

        // Looks up suggestions for the current query, or clears them when no query is active
        viewModelScope.launch {
            val isQueryActive = mentionsString.isQueryActive
            if (!isQueryActive) {
                mentionsState.value = emptyList()
            } else {
                // The list is cleared or filled from the tracker's state when the coroutine runs,
                // and the work ends when viewModelScope is cancelled.
                mentionsState.value = mentionsRepository.searchMentions(mentionsString.queryText)
            }
        }
    }

    fun selectMention(mention: MentionTarget, isSelected: Boolean = false) {
        // Suggestions are cleared first so the list closes as soon as a mention is picked.
        mentionsState.value = emptyList()

        // apply the mention here
        val offset = mentionsString.insertMention(mention, isSelected)

        // The offset returned by insertMention becomes the caret, and the composition is kept as
        // in the update path.
        val composition = textFieldValueState.value.composition
        val selectedMention =
            TextFieldValue(
                text = mentionsString.text,
                selection = TextRange(offset),
                composition = composition,
            )
        textFieldValueState.value = selectedMention
        mentionsStringState.value = mentionsString
    }

    fun removeMention(mention: MentionTarget) {
        // After removal the caret moves to the end of the tracker's new text.
        mentionsString.removeMention(mention)
        textFieldValueState.value =
            TextFieldValue(
                text = mentionsString.text,
                selection = TextRange(mentionsString.text.length),
            )
        mentionsStringState.value = mentionsString
    }

    fun insertMentionTrigger() {
        val originalValue = textFieldValueState.value
        // The "@" is appended at the end of the text, and the caret moves to just after it.
        // For example, a caret at 1 in "abc" becomes 4.
        val newSelection = TextRange(originalValue.text.length + 1)
        // The trigger goes through the normal update path so the tracker sees the new "@" and can
        // start a query.
        onMentionInputTextUpdated(
            TextFieldValue(
                originalValue.text + "@",
                newSelection,
                originalValue.composition
            )
        )
    }

    fun clear() {
        // A fresh tracker replaces the old one, so suggestions, text and tracker state all return
        // to empty together.
        mentionsString = MentionTracker()
        mentionsState.value = emptyList()
        textFieldValueState.value = TextFieldValue()
        mentionsStringState.value = mentionsString
    }

    fun getTextFieldValueState(): MutableState<TextFieldValue> = textFieldValueState

    fun isFlipboardServiceSelected(): Boolean {
        return flipboardServiceSelected
    }
}
