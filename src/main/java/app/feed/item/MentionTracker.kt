package app.feed.item

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.MentionLink
import com.flipboard.data.models.ValidSectionLink

/**
 * Tracks mentions in a string with the mentions' position in the string.
 */
class MentionTracker(initialText: String = "") {
    /**
     * Replaced whole on every edit and removal. The keys of mentionsByIndexMap are positions in
     * this string.
     */
    var text = initialText

    /**
     * The current query without its leading "@".
     */
    val queryText: String
        get() = query.removePrefix("@")

    /**
     * Holds the "@" and the text after it, at most 20 characters when a query starts. It is empty
     * when no query is active.
     */
    var query = ""
        private set

    /**
     * Index of the query's "@" in text, or -1 when no query is active.
     */
    var start = -1
        private set
    /**
     * End of the previous change. The next onTextChanged call uses it as the old end index.
     */
    private var lastSelectionEnd = 0
    private var queryActive = false
    private val mentionsByIndexMap = mutableMapOf<Int, MentionTarget>()

    val mentions: Set<MentionTarget>
        get() = mentionSet

    val mentionsByIndex: Map<Int, MentionTarget> = mentionsByIndexMap

    val trimmedText: String
        get() = text.trim()

    /**
     * Returns true if there's an active query set on this tracker
     */
    val isQueryActive: Boolean
        get() = query.isNotEmpty() && text.contains('@')

    /**
     * Signed length change. When the text grew it is selectionEnd - (index - 1), negated when the
     * text shrank, and 0 when unchanged. Index 5 and selectionEnd 8 on a longer text gives 4.
     */
    private fun lengthDelta(updatedText: String, index: Int, selectionEnd: Int): Int =
        if (updatedText != text) selectionEnd.minus(if (index > 0) index - 1 else 0) * if (updatedText.length > text.length) 1 else -1 else 0

    /**
     * Clears only the query state. Recorded mentions are kept.
     */
    private fun reset() {
        queryActive = false
        query = ""
        start = -1
        lastSelectionEnd = 0
    }

    /**
     * Orders keys highest first, so a mention shifted upward never lands on a key that has not
     * moved yet.
     */
    class DescendingOrderComparator : Comparator<Int> {
        override fun compare(o1: Int, o2: Int): Int {
            return o2.compareTo(o1)
        }
    }

    private val mentionSet: MutableSet<MentionTarget> = mutableSetOf()

    /**
     * Check whether a given mention is at [index] in [text].
     */
    private fun MentionTarget.matchesAt(text: String, index: Int): Boolean =
        displayText.let { it == text.substringClamped(index, index + it.length) }

    /**
     * Shift all mentions after [index] by [shiftBy] characters.
     */
    private fun shiftMentions(index: Int, shiftBy: Int) {
        // filterKeys and toSortedMap build a copy, so the live map can be edited while looping. A
        // key equal to index stays where it is.
        val toShift = mentionsByIndexMap.filterKeys { it > index }.toSortedMap(DescendingOrderComparator())
        toShift.keys.forEach {
            val mention = mentionsByIndexMap[it]
            if (mention != null) {
                mentionsByIndexMap.remove(it)
                // Clamped against the current text, so callers must assign the new text before
                // shifting.
                mentionsByIndexMap[(it + shiftBy).clampIndex(text)] = mention
            }
        }
    }

    /**
     * Remove mentions that start at indices [indices] in [text].
     */
    private fun removeMentionsAt(indices: List<Int>) {
        // Removing from the end keeps the lower indices still to be removed valid.
        indices.sortedDescending().forEach { index ->
            val mention = mentionsByIndexMap[index]
            mention?.also {
                val until = (index + it.displayText.length).clampIndex(text)
                mentionSet.remove(it)
                text = text.replaceRange(index, until, "")
                // index - until is the negative length of the removed span.
                shiftMentions(index, index - until)
            }
            mentionsByIndexMap.remove(index)
        }
        // Any request ends the current query, even when no mention was found at the index.
        if (indices.isNotEmpty()) {
            reset()
        }
    }

    private fun Int.clampIndex(text: String): Int = when {
        this < 0 -> 0
        this > text.length -> text.length
        else -> this
    }

    /**
     * Safe version of substring that won't raise IndexOutOfBoundsException if passed out-of-range indices.
     */
    private fun String.substringClamped(startIndex: Int, endIndex: Int): String {
        val start = startIndex.clampIndex(this)
        val end = endIndex.clampIndex(this)
        // A reversed range gives an empty string instead of throwing.
        return substring(start, end.coerceAtLeast(start))
    }

    /**
     * Update the status of the mention query based on text changes after a textChanged event.
     */
    private fun updateMentionQuery(startIndex: Int, oldEndIndex: Int, newEndIndex: Int, updatedText: String) {
        if (updatedText == text) return

        if (!queryActive) {
            val addedInputString = updatedText.substring(startIndex, newEndIndex)
            val atIndex = addedInputString.indexOfFirst { it == '@' }
            // A query starts only when the inserted text holds exactly one "@".
            if (atIndex >= 0 && addedInputString.count { it == '@' } == 1) {
                queryActive = true
                query = addedInputString.substring(atIndex, (atIndex + 20).coerceAtMost(addedInputString.length))
                start = startIndex + atIndex
            }
            // Starting a query uses up this change. The branches below only adjust a query that is
            // already active.
            return
        }

        // Last changed index in the old text. A pure insertion collapses to startIndex alone.
        val changeRange = IntRange(startIndex, (oldEndIndex - 1).coerceAtLeast(startIndex))
        // Covers only the characters after "@", so an edit at the "@" falls to the last branch.
        val queryRange = IntRange(start + 1, start + query.length)
        val changeOffset = newEndIndex - oldEndIndex

        // The "@" must still sit at its shifted position, or else the change touched it.
        if (changeRange.last <= start && updatedText.getOrNull(start + changeOffset) == '@') {
            // The change happened before the query, just shift its start
            start += changeOffset
        } else if (changeRange.first in queryRange) {
            // Text was added in the query part of the mention, update the query
            query = updatedText.substring(
                start,
                start + (newEndIndex + query.length - oldEndIndex.coerceAtMost(start + query.length))
            )
        } else if (start in changeRange) {
            val addedInputString = updatedText.substring(startIndex, newEndIndex)
            // Any other count of "@" drops the query.
            if (addedInputString.count { it == '@' } == 1) {
                // New "@" was inserted in the mention query, update query and offset
                val atIndex = addedInputString.indexOfFirst { it == '@' }
                // Distance the "@" moved. start is updated before the end index is computed.
                val mentionSinceChange = atIndex - (start - startIndex)
                query = updatedText.substringClamped(
                    (start + mentionSinceChange).also { start = it },
                    (start + query.length + newEndIndex - oldEndIndex - mentionSinceChange)
                )
            } else {
                reset()
            }
        }
    }

    /**
     * Convert the mentions and their starting indices to a [MentionLink] representation for the underlying model.
     */
    fun toMentionLinks(): List<MentionLink> {
        // Indices become relative to the trimmed text. "  @ann hi" with a mention at 2 gives [0,
        // 4].
        val whitespaceExtra = text.length - text.trimStart().length
        return mentionsByIndexMap.map { (index, mention) ->
            MentionLink(
                mention.targetId,
                listOf(index - whitespaceExtra, mention.displayText.length)
            )
        }
    }

    /**
     * Remove the specified [MentionTarget] from the text.
     */
    fun removeMention(mention: MentionTarget) {
        // Removes only the first matching index. Nothing happens if the mention is not recorded.
        val index = mentionsByIndexMap.filter { mention == it.value }.keys.firstOrNull()
        index?.also { removeMentionsAt(listOf(it)) }
    }

    /**
     * Call when the [text] is changed by the user.
     */
    fun onTextChanged(updatedText: String, startIndex: Int, newEndIndex: Int, cursorAtAppend: Boolean) {
        // Anchors one character before the change. startIndex 5 becomes 4, 0 stays 0, and -3
        // becomes 0.
        val start = startIndex.coerceAtLeast(0).let { if (it > 0) it - 1 else it }
        if (updatedText != text) {
            if (cursorAtAppend) {
                // The query is only tracked for edits made with the cursor at the append position.
                updateMentionQuery(start, lastSelectionEnd, newEndIndex, updatedText)
            }
            // Uses the raw startIndex, while shifting uses the adjusted anchor.
            val shiftBy = lengthDelta(updatedText, startIndex, newEndIndex)
            text = updatedText
            shiftMentions(start, shiftBy)
        }
        // Recorded even when the text did not change.
        lastSelectionEnd = newEndIndex
    }

    /**
     * Call when a new direct mention is selected by the user.
     */
    @Synchronized
    fun insertMention(mention: MentionTarget, replaceQuery: Boolean): Int {
        if (replaceQuery) {
            // Inserting the same mention again at the front changes nothing. The result is the
            // cursor after its text.
            if (mention == mentionsByIndexMap[0]) return mention.displayText.length
            start = 0
            query = ""
        }
        mentionSet.add(mention)
        // A trailing space follows every inserted mention and counts toward the returned cursor.
        val insertText = "${mention.displayText} "
        text = text.replaceRange(start, (start + query.length), insertText)
        val newCursorIndex = (start + insertText.length)
            .clampIndex(text)
        // Recorded before shifting. shiftMentions moves only keys above start, so this one stays
        // put.
        mentionsByIndexMap[start] = mention
        // Net growth of the text, never below 0. Start 10, query "@jo" and insert "@john " give
        // cursor 16 and shift 3.
        val shiftBy = (newCursorIndex - start - query.length).clampIndex(text)
        shiftMentions(start, shiftBy)
        reset()
        return newCursorIndex // Return the next index that the cursor should be
    }

    /**
     * Check all recorded mentions for stale references and remove them.
     *
     * @return the lowest index of all removed mentions, or -1 if no mention was removed.
     */
    fun removeStaleMentions(updatedText: String, startIndex: Int, newEndIndex: Int): Int {
        val stale = mutableListOf<Int>()
        val shiftBy = lengthDelta(updatedText, startIndex, newEndIndex)
        mentionsByIndexMap.keys.sortedDescending().forEach {
            // Only mentions after the change are expected to have moved. Earlier ones are checked
            // at their recorded index.
            val index = if (it > startIndex) {
                (it + shiftBy).clampIndex(text)
            } else it
            val mention = mentionsByIndexMap[it]
            if (mention != null && !mention.matchesAt(updatedText, index)) {
                stale += it
            }
        }
        removeMentionsAt(stale.sorted())
        // -1 when every mention still matches.
        return stale.minOrNull() ?: -1
    }

    companion object {
        fun Commentary.fromCommentary(): MentionTracker =
            text.let { buildMentionText(it, sectionLinks) }

        fun String.fromText(mentions: List<ValidSectionLink>?): MentionTracker =
            buildMentionText(this, mentions)

        private class ByFirstIndexComparator : Comparator<ValidSectionLink> {
            override fun compare(o1: ValidSectionLink?, o2: ValidSectionLink?): Int {
                // Links without a start index sort first, as -1.
                return o1?.range?.firstOrNull().orNoIndex().compareTo(o2?.range?.firstOrNull().orNoIndex())
            }

            private fun Int?.orNoIndex(): Int = this ?: -1
        }

        /**
         * Construct a sanitized [text] and record the indices of the mentions in it.
         *
         * @param [text] plain text string containing a mixture of normal text and mentions.
         * @param [relevantMentions] the mentions that belong to this text.
         */
        private fun buildMentionText(text: String?, relevantMentions: List<ValidSectionLink>?): MentionTracker {
            // The text given to the constructor is replaced below by the sanitized text.
            val rawText = text ?: ""
            val tracker = MentionTracker(rawText)
            val sanitizedText = StringBuilder()
            var lastIndex = 0

            relevantMentions?.filter { it.range != null }
                ?.sortedWith(ByFirstIndexComparator())
                ?.forEach { section ->
                    val mention = section.toMention()
                    // range is read as [start, length]. Missing entries count as 0.
                    section.range?.let { Pair(it.getOrNull(0) ?: 0, it.getOrNull(1) ?: 0) }?.let { mentionSpan ->
                        if (mentionSpan.first < lastIndex) return@forEach
                        sanitizedText.append(rawText.substring(lastIndex, mentionSpan.first))
                        lastIndex = mentionSpan.first + mentionSpan.second
                        // The span's raw characters are replaced by the mention's display text.
                        sanitizedText.append(mention.displayText)
                        tracker.mentionSet += mention
                        // Keyed by the mention's start position in the sanitized text.
                        tracker.mentionsByIndexMap[sanitizedText.length - mention.displayText.length] = mention
                    }
                }

            // Clamped because the last span may reach past the end of the raw text.
            val textAfter = rawText.substring(
                if (lastIndex > rawText.length)
                    rawText.length else lastIndex
            )
            sanitizedText.append(textAfter)
            tracker.text = sanitizedText.toString()

            return tracker
        }

        private fun ValidSectionLink.toMention(): MentionTarget =
            MentionTarget(
                targetId = id.orEmpty(),
                handle = username.orEmpty(),
                name = title.orEmpty(),
                image = imageUrl.let { it ?: image?.url },
                itemType = itemType
            )
    }
}
