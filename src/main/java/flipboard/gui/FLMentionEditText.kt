package flipboard.gui

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import app.commentary3.ReplyHandler
import app.feed.item.MentionTarget
import app.feed.item.MentionTracker
import app.feed.item.SourceService
import flipboard.model.MentionLink

/**
 * A text field that tracks the @mentions written in it: every edit goes through a [MentionTracker],
 * and [getMentions] gives where each mention sits in [getStrippedText].
 */
class FLMentionEditText @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null
) : FLEditText(context, attrs) {

    private var tracker = MentionTracker()
    private var service: String = SourceService.flipboard.name
    var replyHandler: ReplyHandler? = null
        private set

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Mention queries are only followed on Flipboard, as in the compose composer.
                tracker.onTextChanged(s?.toString() ?: "", start, start + count, service == SourceService.flipboard.name)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /** Sets the service the mentions are for and where reply suggestions come from. */
    fun setupMentions(activity: Activity?, service: String?, replyHandler: ReplyHandler?) {
        this.service = service ?: SourceService.flipboard.name
        this.replyHandler = replyHandler
    }

    fun bind(activity: Activity?, service: String?, replyHandler: ReplyHandler?) = setupMentions(activity, service, replyHandler)

    /** Adds "@name " for the user [userId] at the end of the text, the cursor after it. */
    fun addMention(userId: String?, displayName: String?) {
        if (userId == null || displayName == null) return
        // A typed "@" at the end opens the query that the mention then replaces.
        val base = tracker.text
        tracker.onTextChanged(base + "@", base.length, base.length + 1, true)
        val cursor = tracker.insertMention(MentionTarget(userId, displayName, displayName), false)
        setText(tracker.text)
        setSelection(cursor.coerceAtMost(length()))
    }

    /** Forgets the mentions tracked so far; the text stays. */
    fun reset() {
        tracker = MentionTracker(text?.toString() ?: "")
    }

    fun getMentions(): List<MentionLink> =
        tracker.toMentionLinks().map { MentionLink(it.id, it.textLoc.toIntArray()) }

    /** The text without leading and trailing whitespace, as the mention positions count it. */
    fun getStrippedText(): String = tracker.trimmedText
}
