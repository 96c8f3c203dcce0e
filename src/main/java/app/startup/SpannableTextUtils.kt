package app.startup

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Helpers for the spans of feed text.
 */
object SpannableTextUtils {

    /** A span whose text colour can be changed after it is set, e.g. a link span. */
    interface TextColorSettable {
        fun setTextColor(color: Int)
    }

    /** A clickable span drawn in [textColor] without underline. */
    abstract class TextColorClickableSpan(color: Int) : ClickableSpan(), TextColorSettable {
        var textColor: Int = color
            private set

        override fun setTextColor(color: Int) {
            textColor = color
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = textColor
        }
    }

    /** A plain URL found in the text; a tap opens it. */
    class FallbackUrlSpan(private val url: String, color: Int) : TextColorClickableSpan(color) {
        override fun onClick(widget: View) {
            widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    @JvmStatic
    fun appendClickableSpan(builder: SpannableStringBuilder, text: CharSequence, span: ClickableSpan): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    @JvmStatic
    fun appendTypefaceSpan(builder: SpannableStringBuilder, text: CharSequence, typeface: Typeface): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(TypefaceSpan2(typeface), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * Author and text links of [sectionLinks] become clickable in [text]; a tap opens the linked
     * section with [navFrom].
     */
    @JvmStatic
    fun linkify(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, navFrom: String, linkColor: Int, typeface: Typeface?): CharSequence? =
        linkifyIfEnabled(text, sectionLinks, section, ad, navFrom, linkColor, false, typeface)

    /**
     * Like [linkify]; with [allowTags] every kind of section link is linked, not only author and
     * text links. A null text stays null.
     */
    @JvmStatic
    fun linkifyIfEnabled(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, navFrom: String, linkColor: Int, allowTags: Boolean, typeface: Typeface?): CharSequence? {
        if (text == null) return null
        return text.linkifySections(sectionLinks, linkColor, typeface, allowTags) { link ->
            // Opened through the app's own flipboard:// handler.
            val context = FlipboardManager.instance.appContext
            val uri = Uri.parse("flipboard://showSection/${Uri.encode(link.remoteid)}?internal=true")
            context.startActivity(Intent(Intent.ACTION_VIEW, uri)
                    .setPackage(context.packageName)
                    .putExtra("flipboard_nav_from", navFrom)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    @JvmStatic
    fun ellipsizeToLines(textView: TextView, lines: Int) {
        textView.maxLines = lines
        textView.ellipsize = TextUtils.TruncateAt.END
    }

    @JvmStatic
    fun enableLinkMovement(textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Makes taps on the clickable spans of [textView] click them; taps elsewhere go on to the
     * view as usual.
     */
    @JvmStatic
    @SuppressLint("ClickableViewAccessibility")
    fun setLinkTouchListener(textView: TextView) {
        textView.setOnTouchListener { _, event ->
            val text = textView.text as? Spanned ?: return@setOnTouchListener false
            val layout = textView.layout ?: return@setOnTouchListener false
            val x = event.x.toInt() - textView.totalPaddingLeft + textView.scrollX
            val y = event.y.toInt() - textView.totalPaddingTop + textView.scrollY
            val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
            val span = text.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull() ?: return@setOnTouchListener false
            if (event.action == MotionEvent.ACTION_UP) {
                span.onClick(textView)
            }
            event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP
        }
    }
}
