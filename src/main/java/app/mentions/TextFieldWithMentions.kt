/*
 * Renders an editable Material text field whose visible text comes from a MentionTracker rather
 * than from the field value, with an optional caption underneath. Edits flow out through
 * onValueChange while the caller owns both value and mentionsString, so the caller must keep the
 * two in step for the drawn text to match what is typed. Styling runs through toAnnotatedText and
 * applyStyles on every transformation pass, and the caption sits below the field in the same
 * Column.
 */
package app.mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.core.R
import app.feed.item.MentionTracker
import app.ui.textview.TagTextStyles
import app.theme.MentionFieldDefaults

@Composable
fun TextFieldWithMentions(
    modifier: Modifier = Modifier,
    mentionsString: MentionTracker,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    maxLines: Int = 1,
    textStyle: TextStyle = TagTextStyles.Default.get(),
    textColor: Color = colorResource(R.color.primary_text),
    placeholderColor: Color = colorResource(R.color.secondary_text),
    helperColor: Color = colorResource(R.color.primary_text),
    showHelperText: Boolean = false,
    helperText: String? = null,
    enabled: Boolean = true,
    placeholder: String? = null,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    Column(modifier = modifier) {
        // weight(1f, fill = true) lets the field take the Column height left over after the
        // caption, which only has an effect when the Column gets a bounded height from modifier.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f, fill = true),
            enabled = enabled,
            readOnly = false,
            textStyle = textStyle,
            label = null,
            placeholder = {
                placeholder?.let {
                    // The hint reuses textStyle, so it is drawn in the same style as entered text;
                    // nothing is shown when placeholder is null.
                    Text(
                        text = it,
                        style = textStyle
                    )
                }
            },
            isError = false,
            // The displayed text is built from mentionsString, not from the field's own text
            visualTransformation = VisualTransformation {
                // Mention spans take helperColor and link spans take placeholderColor.
                // OffsetMapping.Identity maps cursor and selection offsets one to one, so the
                // annotated text must have exactly the same length as value.text.
                TransformedText(
                    text = mentionsString.toAnnotatedText().applyStyles(
                        textStyle = textStyle,
                        color = textColor,
                        mentionColor = helperColor,
                        linkColor = placeholderColor
                    ),
                    offsetMapping = OffsetMapping.Identity
                )
            },
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = MentionFieldDefaults.textFieldColors()
        )
        // The caption needs both the flag and a non-null string, and it is colored from the
        // secondary_text resource.
        if (showHelperText && helperText != null) {
            Text(
                text = helperText,
                modifier = Modifier.padding(8.dp),
                color = colorResource(R.color.secondary_text),
                style = MaterialTheme.typography.caption
            )
        }
    }
}
