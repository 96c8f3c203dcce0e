/*
 * Builds display text for feed content: author lines, source labels, joined section names, compact
 * counts and hash-prefixed tags. The core is linkify, which turns section links into click and
 * typeface spans, locating each by an explicit range or by title search, then styles every web URL
 * found in the text. buildAuthorLine and linkifySections both feed into it. Other helpers attach
 * image spans, filter attribution domains against config, and normalize or decode server text.
 */
package app.startup

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import com.flipboard.data.models.ValidSectionLink
import androidx.core.text.HtmlCompat
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import dk.formatWith
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import res.StringIds
import kotlin.math.ln
import kotlin.math.pow

/**
 * Returns null when there is neither an author section-link title nor a display name, or when
 * formatting yields null.
 */
fun FeedItem.buildAuthorLine(context: Context,
                             @ColorInt linkTextColor: Int,
                             typeface: Typeface? = null,
                             clickHandler: ((ValidSectionLink) -> Unit)? = null): CharSequence? {
    val name = authorSectionLink?.title ?: authorDisplayName
    val displayName = name?.toDisplayText()
    if (displayName != null) {
        val source_by = context.getString(StringIds.singleNameFormat).formatWith(displayName) ?: return null
        // Links that cannot convert to ValidSectionLink are dropped, and linkify keeps only
        // textLink and author types because allowTags is left false.
        val validLinks = sectionLinks?.mapNotNull{ it.toValidSectionLink() }
        return source_by.linkify(validLinks, linkTextColor, typeface, clickHandler = clickHandler)
    }
    return null
}

/**
 * Reduces a URL string to its top private domain. It is null when the string is not an HTTP URL,
 * has no such domain, or the domain is on the configured attribution blacklist.
 */
val String.imageAttributionDomain: String?
    get() = toHttpUrlOrNull()?.topPrivateDomain()
            ?.let { if (ConfigManager.config.imageAttributionDomainBlacklist.contains(it)) null else it }

/**
 * The author section title wins over the source domain, and the author display name is joined
 * after it.
 */
fun FeedItem.getSourceLabel(context: Context): String = SectionTextFormatter.joinWithSeparator(
        context,
        authorSectionLink?.title ?: sourceDomain,
        authorDisplayName)

/**
 * Inserts '#' before the first occurrence, so "see tag" with "tag" gives "see #tag".
 */
fun CharSequence.insertHashBefore(substring: String): CharSequence = StringBuilder(this)
        .insert(indexOf(substring), '#').toString()

fun TextView.setTextWithDrawable(stringWithDrawable: CharSequence, drawableToShow: Drawable, anchor: Char) {
    // ImageSpan draws with the drawable's bounds, so they are set to its intrinsic size first.
    drawableToShow.setBounds(0, 0, drawableToShow.intrinsicWidth, drawableToShow.intrinsicHeight)
    val imageSpan = ImageSpan(drawableToShow)
    val sb = SpannableString(stringWithDrawable)
    val startOfSpan = stringWithDrawable.indexOf(anchor)

    // The image replaces the anchor character only when the anchor is found and is not the last
    // character.
    if (startOfSpan > -1 && startOfSpan < stringWithDrawable.length - 1) {
        sb.setSpan(imageSpan, startOfSpan, startOfSpan + 1, 0)
    }
    text = sb
}

fun List<FeedSection>.joinNames(context: Context): CharSequence? {
    val names = this.map { it.title }

    // With three sections, names[0] is shown with numOthers = 2 through nameAndOthersFormat, and
    // the other titles are not shown.
    return when (this.size) {
        0 -> null
        1 -> context.getString(StringIds.singleNameFormat).formatWith(names[0])
        2 -> context.getString(StringIds.twoNamesFormat).formatWith(names[0], names[1])
        else -> {
            val numOthers = this.size - 1
            // TODO: This currently doesn't handle pluralization of numbers greater than 1, which may matter for some non-English locales
            context.getString(if (numOthers == 1) StringIds.nameAndOneOtherFormat else StringIds.nameAndOthersFormat)
                    .formatWith(names[0], numOthers)
        }
    }
}

fun Int.formatCount(): String =
    if (this < 1000) {
        this.toString()
    } else {
        // The exponent counts powers of 1000: 1500 gives ln(1500)/ln(1000) ≈ 1.06, so exp = 1, the
        // denominator is 1000, the numerator is 1.5 and the suffix is 'k'.
        val exp = (ln(this.toDouble()) / ln(1000.0)).toInt()
        val denominator = 10.0.pow(exp * 3)
        val numerator = this / denominator
        val suffix = "kMGTPE"[exp - 1]
        // One decimal place only below 100 and when the tenths digit is non-zero: 1.5 gives
        // "1.5k", 12.0 gives "12k", 150.4 gives "150k".
        val sigDigits = if (numerator < 100 && Math.rint(numerator * 10) % 10 != 0.0) 1 else 0
        String.format("%.${sigDigits}f%c", numerator, suffix)
    }

fun CharSequence.prefixWithColoredHash(): CharSequence {
    val sb = SpannableStringBuilder()

    // Half opacity plus the light typeface give the "# " prefix a faded look, unlike
    // prefixWithHash.
    val alphaSpan = AlphaSpan(0.5f)

    var start = sb.length
    sb.append("# ")
    sb.setSpan(TypefaceSpan2(FlipboardManager.instance.lightTypeface), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    sb.setSpan(alphaSpan, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    sb.append(this)
    return SpannedString(sb)
}

fun CharSequence.linkify(sectionLinks: List<ValidSectionLink>?,
            @ColorInt linkTextColor: Int,
            typeface: Typeface? = null,
            allowTags: Boolean = false,
            excludeId: String? = null,
            clickHandler: ((ValidSectionLink) -> Unit)? = null): CharSequence {
    val spannable = SpannableString.valueOf(this)
    // Without allowTags, only textLink and author links are kept, minus the one whose remoteId
    // equals excludeId.
    val linksToAdd = if (allowTags) sectionLinks else sectionLinks?.filter {
        it.sectionType == "textLink" || it.sectionType == "author" }?.filter { it.remoteId != excludeId }
    linksToAdd?.forEach { sectionLink ->
        val referringTerm = sectionLink.title?.toDisplayText()
        if (referringTerm != null) {
            // An explicit range start wins; otherwise the first case-insensitive match of the
            // decoded title is used.
            val startIndex: Int = sectionLink.range?.getOrNull(0) ?: spannable.indexOf(referringTerm, ignoreCase = true)
            if (startIndex > -1) {

                // range[1] is a length, not an end: range [4, 6] spans characters 4 to 10.
                val endIndex: Int = sectionLink.range?.getOrNull(1)?.let{ it + startIndex } ?: startIndex + referringTerm.length
                // A range that falls outside the text throws; catching it reports the link and
                // text, and the remaining links are still processed.
                try {
                    if (clickHandler != null) {
                        spannable.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                clickHandler.invoke(sectionLink)
                            }

                            // Not calling super only sets the link color, leaving out
                            // ClickableSpan's default underline.
                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = linkTextColor
                            }
                        }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    typeface?.let { tf ->
                        spannable.setSpan(TypefaceSpan2(tf), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                } catch (e: IndexOutOfBoundsException) {
                    // Report the offending link together with the text it was applied to.
                    CrashReporter.reportThrowable(e, "range=" + sectionLink.range
                            + ", title=" + sectionLink.title
                            + ", username=" + sectionLink.username
                            +", text=" + spannable)
                }
            }
        }
    }

    val sourceString = spannable.toString()
    // Web URLs get a FallbackUrlSpan whether or not section links were applied, so both passes can
    // overlap the same text.
    Patterns.WEB_URL.matcher(sourceString).let {
        while (it.find()) {
            val startIndex = it.start()
            val endIndex = it.end()

            spannable.setSpan(SpannableTextUtils.FallbackUrlSpan(it.group(), linkTextColor), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            typeface?.let{ tf ->
                spannable.setSpan(TypefaceSpan2(tf), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }
    return spannable
}

fun CharSequence.linkifySections(sectionLinks: List<FeedSectionLink>?,
                    @ColorInt linkTextColor: Int,
                    typeface: Typeface?,
                    allowTags: Boolean,
                    clickHandler: ((ValidSectionLink) -> Unit)?): CharSequence {
    // Converts raw links, dropping those that cannot be validated, and passes no excludeId.
    return linkify(sectionLinks?.mapNotNull() { it.toValidSectionLink() },
            linkTextColor,
            typeface,
            allowTags, null, clickHandler)
}

fun CharSequence.prefixWithHash(): CharSequence {
    val sb = SpannableStringBuilder()

    val alphaSpan = AlphaSpan(1f)

    var start = sb.length
    sb.append("#")
    sb.setSpan(TypefaceSpan2(FlipboardManager.instance.blackTypeface), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    sb.setSpan(alphaSpan, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    sb.append(this)
    return SpannedString(sb)
}

fun CharSequence.normalized(): String {
    // Capitalizes each space-separated word, so "new york" becomes "New York"; repeated spaces are
    // kept.
    return split(" ").joinToString(" ") { it.capitalize() }
}

/**
 * Runs of whitespace (line breaks included) become one space, and the ends are trimmed.
 */
fun String.normalizeText(): String = replace(Regex("\\s+"), " ").trim()

/**
 * Server text may carry HTML entities ("&amp;"); they are decoded for display.
 */
fun String.toDisplayText(): String = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
