/*
 * Draws the picker from its parameters plus local UI state: the search text, whether the sort menu
 * is open, a coroutine scope and the list's scroll state. Typing stores the query and calls
 * onSearch with the full text, and the clear control resets both to empty. Each sort menu item's
 * click is a SelectMagazineAction built from onSortTypeSelected, that item's type and the menu
 * state. The lazy list always starts with one item built by MagazineListItem, and an empty-state
 * item is added only when magazines is empty.
 */
package app.selecturl

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.feed.item.MentionTracker
import app.theme.FLColors
import app.ui.avatar.UserAvatar
import app.ui.button.FLIconButton
import app.ui.textview.TagTextStyles
import com.flipboard.data.models.Magazine
import com.flipboard.flip_compose.viewmodel.MagazinePickerViewModel
import res.R

/**
 * The flip composer's magazine picker: a top bar with the sort menu, the caption written so far,
 * a search field and the list of magazines (a "create new magazine" row first). All state comes in
 * as parameters, and every action is reported through the callbacks.
 */
@Composable
fun SelectMagazineScreen(
    sortType: MagazinePickerViewModel.SortType,
    selectedMagazineIds: List<String>,
    magazines: List<Magazine>,
    userName: String,
    avatarUrl: String?,
    mentionsString: MentionTracker,
    onSearch: (String) -> Unit,
    onSortTypeSelected: (MagazinePickerViewModel.SortType) -> Unit,
    onMagazineClick: (Magazine) -> Unit,
    onCreateMagazine: () -> Unit,
    onAddCaption: () -> Unit,
    onClearCaption: () -> Unit,
    onBackPressed: () -> Unit,
) {
    // remember keeps this state across recompositions only. A configuration change starts again
    // with an empty query and a closed menu.
    val query = remember { mutableStateOf("") }
    val sortMenuExpanded = remember { mutableStateOf(false) }
    // The scope and list state are passed to SearchBarContent together with the clear action.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(FLColors.background))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FLIconButton(imageVector = Icons.Filled.Close, onClick = onBackPressed, tint = colorResource(FLColors.iconTint))
            // weight(1f) gives the title all the width between the close button and the sort
            // button.
            Box(modifier = Modifier.weight(1f)) {
                SelectMagazinesSingletons.titleContent()
            }
            Box {
                // The button shows the current sort type's label, and tapping it only opens the
                // menu.
                TextButton(onClick = { invokeSetExpandedState(sortMenuExpanded, true) }) {
                    Text(getSortTypeLabel(sortType))
                    SelectMagazinesSingletons.iconContent()
                }
                DropdownMenu(
                    expanded = sortMenuExpanded.value,
                    onDismissRequest = { invokeSetExpandedState(sortMenuExpanded, false) }
                ) {
                    // One menu item is made per SortType, in declaration order.
                    // MagazineDropdownItemContent gets both the current type and this item's type.
                    for (type in MagazinePickerViewModel.SortType.values()) {
                        DropdownMenuItem(onClick = SelectMagazineAction(onSortTypeSelected, type, sortMenuExpanded)) {
                            with(MagazineDropdownItemContent(sortType, type)) { drawItem() }
                        }
                    }
                }
            }
        }
        // The caption written so far; a tap opens the caption step, the close icon drops it.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onAddCaption).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            UserAvatar(size = 24.dp, userDisplayName = userName, imageUrl = avatarUrl)
            Spacer(modifier = Modifier.width(8.dp))
            // ifBlank treats a caption of only spaces as no caption, so the add-caption prompt
            // shows instead.
            Text(
                text = mentionsString.text.ifBlank { stringResource(R.string.add_caption_title) },
                modifier = Modifier.weight(1f),
                style = TagTextStyles.Body.regular,
                maxLines = 2
            )
            // The clear icon uses the same blank test as the text above, so it appears exactly
            // when real caption text is shown.
            if (mentionsString.text.isNotBlank()) {
                FLIconButton(imageVector = Icons.Filled.Close, onClick = onClearCaption, tint = colorResource(FLColors.iconTint))
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The clear control appears only while the query is non-empty. Clearing also calls
            // onSearch("") so the caller drops its filter as well.
            AnimatedVisibility(visible = query.value.isNotEmpty()) {
                with(SearchBarContent({
                    query.value = ""
                    onSearch("")
                }, scope, listState)) { drawContent() }
            }
            // Every keystroke calls onSearch with the whole current text, with no delay or
            // batching here.
            TextField(
                value = query.value,
                onValueChange = {
                    query.value = it
                    onSearch(it)
                },
                modifier = Modifier.weight(1f),
                singleLine = true
            )
        }
        // weight(1f) lets the list take the height left below the three rows above it and scroll
        // inside that space.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), state = listState) {
            item {
                // The magazines and selected ids are passed whole to MagazineListItem and drawn
                // inside this one lazy item. LazyColumn therefore sees a single item for them
                // rather than one per magazine.
                with(MagazineListItem(true, onCreateMagazine, 0, magazines, selectedMagazineIds, onMagazineClick)) {
                    drawItemContent()
                }
            }
            // When magazines is empty, a second item from SelectMagazinesSingletons.itemContent
            // follows the first one.
            if (magazines.isEmpty()) {
                item(content = SelectMagazinesSingletons.itemContent)
            }
        }
    }
}
