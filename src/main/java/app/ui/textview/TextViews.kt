package app.ui.textview

import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.widget.TextView
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import resources.TagResources
import dk.StringUtils
import kotlin.math.max
import kotlin.math.min

/**
 * Converts dp to sp so that, after font scaling, the text keeps the same pixel size as the dp
 * value.
 */
val Int.textDp: TextUnit
    @Composable
    get() = with(LocalDensity.current) { this@textDp.dp.toSp() }

@Composable
fun ExpandableText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = style.color,
    fontSize: TextUnit = style.fontSize,
    maxHeight: Dp? = null,
    maxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,
    expandText: String = stringResource(TagResources.BOVASEN),
    collapseText: String = stringResource(TagResources.BEZARAS),
    expandStyle: SpanStyle = SpanStyle(
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = Fonts.fontFamily,
        baselineShift = BaselineShift(0.1f)
    ),
    collapseStyle: SpanStyle = expandStyle,
    expandable: Boolean = false,
    onTextClick: ((Int) -> Unit)? = null,
    onExpandClick: (() -> Unit)? = null
) {
    // A plain string carries no spans, so it is wrapped and passed on unchanged.
    val text = AnnotatedString(text)
    ExpandableText(
        text,
        modifier,
        style,
        color,
        fontSize,
        maxHeight,
        maxLines,
        lineHeight,
        expandText,
        collapseText,
        expandStyle,
        collapseStyle,
        expandable,
        onTextClick,
        onExpandClick = onExpandClick
    )
}

@Composable
fun ExpandableText(
    annotatedString: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = style.color,
    fontSize: TextUnit = style.fontSize,
    maxHeight: Dp? = null,
    maxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,
    expandText: String = stringResource(TagResources.BOVASEN),
    collapseText: String = stringResource(TagResources.BEZARAS),
    expandStyle: SpanStyle = SpanStyle(
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = Fonts.fontFamily,
        baselineShift = BaselineShift(0.1f)
    ),
    collapseStyle: SpanStyle = expandStyle,
    expandable: Boolean = false,
    onTextClick: ((Int) -> Unit)? = null,
    onExpandClick: (() -> Unit)? = null

) {
    val exError = expandText
    val colError = collapseText
    val ellipsisExpand = "  ..."+exError
    val ellipsisCollapse  = "  "+colError

    // length of the text shown in front of the expand message
    var lineCountState = remember { mutableStateOf(0) }

    var expandedState = remember { mutableStateOf(false) }
    var clickedState = remember { mutableStateOf(false) }
    var overflowState = remember { mutableStateOf(false) }

    // end offset of the last visible line of the layout
    var lineCountStateFact = remember { mutableStateOf(0) }

    // Starts at maxLines and is only lowered when maxHeight is set.
    var lineCountStateVisibility = remember { mutableStateOf(maxLines) }
    val layoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }

    // limit the visible lines to the number of lines that fit into maxHeight
    if (maxHeight != null && lineHeight.isSp) {
        // lineHeight must be given in sp here, since toPx accepts only sp.
        val lineHeightPx = with(LocalDensity.current) { lineHeight.toPx() }
        val maxHeightPx = with(LocalDensity.current) { maxHeight.toPx() }
        // The visible line count is clamped to 1..maxLines. For example, 100px of height with 18px
        // lines gives 5, capped by maxLines.
        lineCountStateVisibility.value =
            max(
                min((maxHeightPx / lineHeightPx).toInt(), maxLines), 1
            )

    }

    val modifierLoc = modifier
        .fillMaxWidth()
        .animateContentSize()
        .pointerInput(onTextClick, annotatedString) {
        detectTapGestures(onTap = { pos ->

            with(layoutResultState.value) {
                this?.let {
                    val offset = this.getOffsetForPosition(pos)
                    // Offsets before the cut point go to onTextClick; offsets at or past it hit
                    // the expand or collapse message. lineCountState keeps its collapsed value
                    // while expanded, so the full text length is the cut point then.
                    if (offset < (if (clickedState.value) annotatedString.length else lineCountState.value)) {

                        // tap on the shown text
                        onTextClick?.invoke(offset)
                    } else {
                        // tap on the expand or collapse message
                        onExpandClick?.invoke() ?: run {
                            // Only runs when onExpandClick is null, because invoking a non-null
                            // callback yields Unit.
                            clickedState.value = !clickedState.value
                        }
                    }
                }

            }
        })
    }

    val stringBuilder = AnnotatedString.Builder()

    if (overflowState.value) {
        // if text overflows display ellipsis
        if (!clickedState.value) {
            // display message before expansion

            // cut the visible text so that the expand message fits behind it
            val annotatedStringLayout =
                annotatedString.subSequence(0, lineCountStateFact.value)

            // Cut the visible text by the full expand-message length so it fits behind it. Then
            // trim trailing whitespace and dots so the message does not follow a stray space or
            // period. With expandText "more", "  ...more" is 9 chars, so a line ending at offset
            // 40 keeps 31 chars before trimming. If nothing but spaces and dots remain,
            // indexOfLast gives -1 and the whole string is dropped.
            val subAnnotatedStringLayout =
                annotatedStringLayout.toString()
                    .dropLast(ellipsisExpand.length)
            val trimmedSubAnnotatedStringLayout = subAnnotatedStringLayout.dropLast(
                subAnnotatedStringLayout.length -
                        subAnnotatedStringLayout
                            .indexOfLast { !Character.isWhitespace(it) && it != '.' } - 1
            )

            // add start of annotatedString up to the trimmed length to string builder
            lineCountState.value = trimmedSubAnnotatedStringLayout.length
            stringBuilder.append(
                annotatedString.subSequence(
                    0,
                    lineCountState.value
                )
            )

            // add in expand message
            stringBuilder.withStyle(expandStyle) {
                append(ellipsisExpand)
            }
        } else {
            // add full text and the collapse message
            stringBuilder.append(annotatedString)

            stringBuilder.withStyle(collapseStyle) {
                append(ellipsisCollapse)
            }
        }
    } else {
        // text is not overflowing, just add the text
        stringBuilder.append(annotatedString)
    }

    val mInternalTextLayoutResultCallback: (TextLayoutResult) -> Unit = { textLayoutResult ->
        layoutResultState.value = textLayoutResult
        if (!clickedState.value && textLayoutResult.hasVisualOverflow) {
           overflowState.value = true
            // maxLines limits the layout, so this is the end offset of the last visible line.
            val charEndIndex = textLayoutResult.getLineEnd(textLayoutResult.lineCount - 1)

            // changes only happen before expand is clicked, i.e. expandable is only
            // considered when showing the minimized text
            lineCountStateFact.value = charEndIndex

            // expandedState makes this auto-expand happen once, so a later collapse by the user is
            // not undone.
            if (expandable && !expandedState.value) {
                expandedState.value = true
                clickedState.value = true
            }
        }
    }

    // While clicked, all lines are shown so the full text and the collapse message fit.
    Text(
        text = stringBuilder.toAnnotatedString(),

        modifier = modifierLoc,

        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        maxLines = if (clickedState.value) Int.MAX_VALUE else lineCountStateVisibility.value,
        onTextLayout = mInternalTextLayoutResultCallback,

        style = style,

        )
}

@Composable
fun HtmlText(
    htmlString: String,
    gravity: Int = Gravity.START or Gravity.TOP,
    color: Color = Color.Unspecified
) {
    // The TextView is created in the factory; update, which also runs after the factory, applies
    // htmlString, gravity and color.
    AndroidView(
        factory = { context ->
            TextView(context)
                .apply {
                    // Without a movement method, links in the parsed HTML do not respond to taps.
                    movementMethod = LinkMovementMethod.getInstance()
                }
        },
        update = { textView ->
            textView.text = StringUtils.fromHtml(htmlString)
            textView.setGravity(gravity)
            textView.setTextColor(color.toArgb())
        }
    )
}
