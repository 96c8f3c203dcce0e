/*
 * Displays read-only text built from a MentionTracker and routes each tap either to the tapped
 * mention or to a general click handler. The annotated text is styled once per composition and
 * shared by both rendering paths, so mention hit-testing in handleMentionClick works on the same
 * string that is drawn. When expansion is requested with a finite line limit it renders through
 * ExpandableText; otherwise it uses ClickableText.
 */
package app.mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import app.core.R
import app.feed.item.MentionTarget
import app.feed.item.MentionTracker
import app.ui.textview.ExpandableText
import app.ui.textview.TagTextStyles

@Composable
fun TextWithMentions(
    modifier: Modifier = Modifier,
    mentionsString: MentionTracker,
    onMentionSelected: (MentionTarget) -> Unit,
    textStyle: TextStyle = TagTextStyles.Default.get(),
    color: Color = colorResource(R.color.text_primary),
    minHeight: Dp? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    lineHeight: TextUnit = TextUnit.Unspecified,
    expandable: Boolean = false,
    expanded: Boolean = false,
    onClick: ((Int) -> Unit)? = null,
    onExpand: (() -> Unit)? = null,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null
) {
    // Mentions get the same color as the body text and no link color is given, so mentions are not
    // set apart by color here.
    val annotatedText = mentionsString.toAnnotatedText().applyStyles(
        textStyle = textStyle,
        color = color,
        mentionColor = color,
        linkColor = null
    )
    // handleMentionClick reports whether the character offset hit a mention; onClick runs only
    // when it did not, so a tap on a mention never reaches both callbacks.
    val handleClick = { index: Int ->
        val didClickMention = handleMentionClick(
            annotatedString = annotatedText,
            offset = index,
            mentions = mentionsString.mentions.toList(),
            onMentionSelected = onMentionSelected
        )

        onClick?.takeUnless { didClickMention }?.invoke(index)
    }

    Column(modifier = modifier) {
        val finalTextStyle = textStyle.copy(color = color)
        // With maxLines left at Int.MAX_VALUE there is nothing to collapse, so expandable = true
        // with maxLines = 3 picks ExpandableText, while expandable = true with the default limit
        // falls back to ClickableText.
        val shouldExpand = expandable && maxLines != Int.MAX_VALUE
        if (shouldExpand) {
            // expanded is passed as the expandable argument of ExpandableText and minHeight as its
            // maxHeight; overflow and onTextLayout are not used on this path.
            ExpandableText(
                annotatedString = annotatedText,
                modifier = Modifier,
                style = finalTextStyle,
                color = color,
                maxHeight = minHeight,
                maxLines = maxLines,
                lineHeight = lineHeight,
                expandable = expanded,
                onTextClick = remember(handleClick) {
                    { index: Int -> handleClick(index) }
                },
                onExpandClick = onExpand
            )
        } else {
            // The layout result is forwarded only when onTextLayout is non-null.
            ClickableText(
                text = annotatedText,
                style = finalTextStyle,
                overflow = overflow,
                maxLines = maxLines,
                onTextLayout = remember(onTextLayout) {
                    { textLayoutResult: TextLayoutResult ->
                        onTextLayout?.invoke(textLayoutResult)
                    }
                },
                onClick = remember(handleClick) {
                    { position: Int ->
                        handleClick(position)
                    }
                }
            )
        }
    }
}
