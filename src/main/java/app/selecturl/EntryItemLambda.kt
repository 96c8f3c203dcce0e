/*
 * A stateless composable. The caller owns the TextFieldValue and the mention tracker, and this row
 * only draws them and forwards edits. The avatar is drawn from the user name alone with no image
 * url, and the field is multi-line with no line limit, so it grows with the text. When mentionText
 * is null the hint falls back to title, and when both are null no hint is shown.
 */
package app.selecturl

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.feed.item.MentionTracker
import app.flip.FlipRequests
import app.mentions.TextFieldWithMentions
import app.ui.avatar.UserAvatar

/**
 * The composer's text entry: the user's avatar beside the mention-aware text field. The hint is
 * mentionText, or the title when there is none; every edit goes through onTextInputChanged.
 */
@Composable
internal fun EntryItemLambda(
    userName: String,
    mentionText: String?,
    flipStatus: FlipRequests,
    title: String?,
    mentionsString: MentionTracker,
    entryTextFieldValue: TextFieldValue,
    onTextInputChanged: (TextFieldValue) -> TextFieldValue,
) {
    // Top alignment keeps the avatar level with the first line of text as the field grows taller.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        UserAvatar(size = 24.dp, userDisplayName = userName, imageUrl = null)
        Spacer(Modifier.width(8.dp))
        // Each edit is passed to onTextInputChanged and the TextFieldValue it returns is dropped.
        // The field therefore only shows a change once the caller passes a new
        // entryTextFieldValue.
        TextFieldWithMentions(
            modifier = Modifier.fillMaxWidth(),
            mentionsString = mentionsString,
            value = entryTextFieldValue,
            onValueChange = { onTextInputChanged(it) },
            maxLines = Int.MAX_VALUE,
            placeholder = mentionText ?: title,
            singleLine = false,
        )
    }
}
