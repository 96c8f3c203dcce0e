/*
 * Inflates the discover hint layout into this frame and shows a localized title as plain text,
 * using the first span found in its HTML markup to set where the title is underlined.
 */
package flipboard.gui

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import res.LayoutIds
import res.StringIds
import res.ViewIds

class DiscoverHintView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Resolved on first read through bindView, after init has inflated the layout; throws
     * IllegalStateException if the layout lacks this ID.
     */
    val continueButton: IconButton by bindView(ViewIds.continueButton)

    init {
        View.inflate(context, LayoutIds.discoverHintView, this)

        val hint = findViewById<FLPartialUnderlineTextView>(ViewIds.discoverAndShareTitle)
        val message = context.getString(StringIds.titleDiscoverAndShare)

        val styledMessage = Html.fromHtml(message)

        // The text is set as plain characters, so spans are dropped here; the underline comes from
        // the span bounds copied below instead.
        hint.text = styledMessage.toString()

        // Collects spans of any type; only the first one is used.
        val spans = styledMessage.getSpans(0, message.length, Any::class.java)

        if(spans.isNotEmpty()) {
            // For example, if the first span covers styled characters 8 to 13, the underline
            // bounds become 8 and 13.
            val lowerBound = styledMessage.getSpanStart(spans[0])
            val upperBound = styledMessage.getSpanEnd(spans[0])

            // Spanned returns -1 for a span that is not attached, so bounds are only set when both
            // are real positions.
            if(lowerBound != -1 && upperBound != -1) {
                hint.underlineLowerBound = lowerBound
                hint.underlineUpperBound = upperBound
            }
        }
    }
}
