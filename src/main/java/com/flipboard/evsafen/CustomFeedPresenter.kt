/*
 * Draws a full-screen Compose form for building a custom feed: a header with close and create
 * actions, a title field and a checkable list of sources. Every edit goes straight to the
 * activity-scoped CustomFeedViewModel, which owns the draft, while the composable keeps only
 * display state that mirrors it. Close finishes the activity, and Create hands the draft to the
 * view model without waiting for a result or leaving the screen.
 */
package com.flipboard.evsafen

import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import app.commentary2.CommentaryHost
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import app.theme.AppTheme
import app.ui.button.FLButtonWithLoading
import app.ui.button.FLIconButton
import app.ui.textview.TagTextStyles
import app.theme.FLColors

internal class CustomFeedPresenter(
    activity: ComponentActivity,
    navFrom: String,
): CommentaryHost {
    /**
     * Exposed to the host as the lifecycle hook; it is built from lifecycleObserver() while this
     * object is being constructed.
     */
    override val lifecycle = lifecycleObserver()

    private val activity = activity
    /**
     * The viewModels() delegate is lazy, so the view model is first fetched on first use during
     * composition and is then shared with anything else in the same activity that asks for it.
     */
    private val viewModel: CustomFeedViewModel by activity.viewModels()

    @Composable
    override fun renderContent() {
        AppTheme {
            Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Finishing the activity discards the draft, since nothing here saves it
                    // first.
                    FLIconButton(
                        Icons.Filled.Close,
                        tint = colorResource(FLColors.primaryText),
                        onClick = { activity.finish() }
                    )
                    Text(
                        text = "New Custom Feed",
                        modifier = Modifier.weight(1f, true),
                        color = colorResource(FLColors.primaryText),
                        textAlign = TextAlign.Center,
                        style = TagTextStyles.Title.regular
                    )
                    // Create is always enabled and stays on screen after a tap, so each tap starts
                    // another createFeed call with the draft's current contents.
                    FLButtonWithLoading(
                        text = "Create",
                        onClick = { viewModel.createFeed() },
                        modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 0.dp),
                        enabled = true
                    )
                }

                // The field's text lives in this composition, and every keystroke is also copied
                // into the draft so that Create sends the latest title.
                var title by remember { mutableStateOf("") }
                TextField(
                    value = title,
                    onValueChange = {
                        title = it
                        viewModel.updateTitle(it)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    placeholder = { Text("Title") },
                    singleLine = true,
                )

                Text(
                    text = "SOURCES",
                    modifier = Modifier
                        .height(48.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = colorResource(FLColors.primaryText),
                    style = TagTextStyles.Title.regular,
                )

                // The list is read once from the view model, and rows track selection through the
                // items' own selected flags instead of recomposing from a list change.
                val items = viewModel.sourceItems

                LazyColumn (
                    modifier = Modifier.fillMaxSize().background(colorResource(FLColors.listBackground)),
                ) {
                    // Rows are keyed by remoteId, so Compose expects those ids to be unique across
                    // the list.
                    items(
                        count = items.size,
                        key = { items[it].remoteId },
                        contentType = { null }
                    ) { index ->
                        val item = items[index]
                        // Tapping a row adds its source to the draft or takes it out again.
                        var selected by remember(item.remoteId) { mutableStateOf(item.selected) }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The order matters: toggleSource flips item.selected first,
                                    // and only then is the new value copied into the row's state
                                    // so the checkbox redraws; if a row starts unchecked, one tap
                                    // makes both the item and the checkbox true.
                                    viewModel.toggleSource(item)
                                    selected = item.selected
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With a null callback the checkbox takes no taps of its own, so the
                            // whole row is the only toggle and its state cannot drift from the
                            // item.
                            Checkbox(checked = selected, onCheckedChange = null)
                            Text(
                                text = item.title,
                                modifier = Modifier
                                    .height(32.dp)
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                color = colorResource(FLColors.primaryText),
                                style = TagTextStyles.Body.regular(),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The observer overrides no callbacks, so every lifecycle event falls through to the
     * interface's empty defaults.
     */
    fun lifecycleObserver(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {  }
    }
}
