/*
 * Turns a MentionTracker's text into ranges tagged text, mention or partial_mention, styles them
 * into an AnnotatedString, and maps taps on mention ranges back to targets. toAnnotatedText
 * handles three cases: plain text, a lone in-progress query, or text split around confirmed
 * mentions with the query placed among them. applyStyles appends each item in list order and
 * ignores start and end, so it needs the ranges in order. handleMentionClick reads the mention
 * annotations that applyStyles attaches.
 */
package app.mentions

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import app.feed.item.MentionTarget
import app.feed.item.MentionTracker

fun MentionTracker.toAnnotatedText(): List<AnnotatedString.Range<String>> {
    val result = mutableListOf<AnnotatedString.Range<String>>()
    val text = text
    // Snapshot of mentionsByIndex, keyed by the character index where each mention starts.
    val mentions = mentionsByIndex.toMap()

    when {
        // Query active with no confirmed mentions: emit any text before the query, then the query,
        // then the rest of the text.
        mentions.isEmpty() && isQueryActive -> {
            val (partialSpans, afterIndex) = partialMentionSpans(0)
            result.addAll(partialSpans)
            if (afterIndex < text.length) {
                result.add(
                    AnnotatedString.Range(
                        item = text.substring(afterIndex),
                        start = afterIndex,
                        end = text.length,
                        tag = "text"
                    )
                )
            }
        }
        mentions.isNotEmpty() -> {
            result.addAll(splitByMentions(mentions, this))
        }
        else -> {
            // With no mentions and no active query, the whole text becomes one text range, even
            // when it is empty.
            result.add(
                AnnotatedString.Range(
                    item = text,
                    start = 0,
                    end = text.length,
                    tag = "text"
                )
            )
        }
    }

    return result
}

private fun MentionTracker.partialMentionSpans(offset: Int): Pair<List<AnnotatedString.Range<String>>, Int> {
    val spans = mutableListOf<AnnotatedString.Range<String>>()
    val start = start
    val end = start + query.length

    if (start > offset) {
        spans.add(
            AnnotatedString.Range(
                item = text.substring(offset, start),
                start = offset,
                end = start,
                tag = "text"
            )
        )
    }
    spans.add(
        AnnotatedString.Range(
            item = query,
            start = start,
            end = end,
            tag = "partial_mention"
        )
    )
    return spans.toList() to end
}

private fun splitByMentions(
    mentionsByIndex: Map<Int, MentionTarget>,
    tracker: MentionTracker
): List<AnnotatedString.Range<String>> {
    val spans = mutableListOf<AnnotatedString.Range<String>>()
    val text = tracker.text
    var offset = 0

    // Mentions are walked in ascending start order, so offset only moves forward.
    for (start in mentionsByIndex.keys.sorted()) {
        val mention = mentionsByIndex[start]

        // Insert the partial mention once, before the first mention that follows it
        if (tracker.isQueryActive && start > tracker.start && tracker.start >= offset) {
            val (partialSpans, afterIndex) = tracker.partialMentionSpans(offset)
            spans.addAll(partialSpans)
            // Moving offset past the query makes the tracker.start >= offset checks fail from here
            // on, so the query is not emitted again.
            offset = afterIndex
        }

        if (start > offset) {
            spans.add(
                AnnotatedString.Range(
                    item = text.substring(offset, start),
                    start = offset,
                    end = start,
                    tag = "text"
                )
            )
        }

        // A mention covers displayText.length characters from its start. Example: start 4 with
        // displayText "@abc" gives 4..8. A missing entry yields an empty, zero-length range.
        val endIndex = start + (mention?.displayText?.length ?: 0)
        offset = endIndex
        spans.add(
            AnnotatedString.Range(
                item = mention?.displayText ?: "",
                start = start,
                end = endIndex,
                tag = "mention"
            )
        )
    }

    val lastStart = tracker.start
    // This handles a query that lies after the last mention and was not emitted inside the loop.
    // The offset check keeps a second copy out.
    if (tracker.isQueryActive && lastStart >= offset) {
        val (partialSpans, afterIndex) = tracker.partialMentionSpans(offset)
        spans.addAll(partialSpans)
        offset = afterIndex
    }

    // Whatever follows the last mention or query becomes a trailing text range.
    if (offset < text.length) {
        spans.add(
            AnnotatedString.Range(
                item = text.substring(offset),
                start = offset,
                end = text.length,
                tag = "text"
            )
        )
    }

    return spans.toList()
}

fun List<AnnotatedString.Range<String>>.applyStyles(
    textStyle: TextStyle,
    color: Color,
    mentionColor: Color,
    linkColor: Color? = null,
): AnnotatedString {
    val normalStyle = textStyle.copy(color = color).toSpanStyle()
    val mentionStyle = textStyle.copy(
        color = mentionColor,
        fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.Underline
    ).toSpanStyle()
    // Partial mentions take linkColor when one is given and otherwise look like normal text.
    val partialMentionStyle = linkColor?.let {
        normalStyle.copy(color = it)
    } ?: normalStyle
    return buildAnnotatedString {
        forEach {
            when (it.tag) {
                "mention" -> {
                    // The annotation carries the mention's text so handleMentionClick can match it
                    // to a target. Partial mentions are annotated too, but clicks ignore them.
                    pushStringAnnotation(
                        tag = it.tag,
                        annotation = it.item
                    )
                    withStyle(mentionStyle) {
                        append(it.item)
                    }
                    pop()
                }
                "partial_mention" -> {
                    pushStringAnnotation(
                        tag = it.tag,
                        annotation = it.item
                    )
                    withStyle(partialMentionStyle) {
                        append(it.item)
                    }
                    pop()
                }
                else -> {
                    // Plain text gets no annotation, so taps on it make handleMentionClick return
                    // false.
                    withStyle(normalStyle) {
                        append(it.item)
                    }
                }
            }
        }
    }
}

/**
 * Takes the first string annotation at the tapped offset and looks for a target only when its tag
 * is mention. It matches on displayText, so targets sharing a displayText resolve to the first one
 * in the list. It returns true only when a target was found and passed to onMentionSelected.
 */
fun handleMentionClick(
    annotatedString: AnnotatedString,
    offset: Int,
    mentions: List<MentionTarget>,
    onMentionSelected: (MentionTarget) -> Unit
): Boolean {
    val annotation = annotatedString.getStringAnnotations(
        start = offset,
        end = offset
    ).firstOrNull()
    return if (annotation?.tag == "mention") {
        val mention = mentions.find { mention ->
            mention.displayText == annotation.item
        }
        if (mention != null) {
            onMentionSelected(mention)
            true
        } else {
            false
        }
    } else false
}
