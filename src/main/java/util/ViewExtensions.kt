package util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.activities.FlipboardActivity

/*
 * Colour, drawable, text and activity helpers, written once (callers imported them from
 * extensions, dk, toolbox, toolkit, app.util, ...).
 *
 * Callers pass both colour resources and theme attributes under every colour name, so each one
 * looks at the kind of the id: an attribute is resolved against the context's theme (following a
 * reference to a colour or colour state list), anything else is read as a colour resource.
 */

/** The colour for [id], a colour resource or a theme attribute. */
fun resolveColor(context: Context, id: Int): Int {
    if (id != 0 && isAttr(context, id)) {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(id, value, true)) {
            throw IllegalArgumentException("Theme attribute not set: " + context.resources.getResourceName(id))
        }
        return if (value.resourceId != 0 && value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
            ContextCompat.getColor(context, value.resourceId)
        } else {
            value.data
        }
    }
    return ContextCompat.getColor(context, id)
}

private fun isAttr(context: Context, id: Int): Boolean = try {
    context.resources.getResourceTypeName(id) == "attr"
} catch (e: android.content.res.Resources.NotFoundException) {
    false
}

@JvmName("resolveColorContextExt")
fun Context.resolveColor(id: Int): Int = resolveColor(this, id)

fun View.resolveColor(id: Int): Int = resolveColor(context, id)

fun getColor(context: Context, id: Int): Int = resolveColor(context, id)

fun getColorCompat(context: Context, id: Int): Int = resolveColor(context, id)

@JvmName("getColorCompatContextExt")
fun Context.getColorCompat(id: Int): Int = resolveColor(this, id)

fun View.getColorCompat(id: Int): Int = resolveColor(context, id)

fun getThemeColor(context: Context, id: Int): Int = resolveColor(context, id)

@JvmName("getThemeColorContextExt")
fun Context.getThemeColor(id: Int): Int = resolveColor(this, id)

fun View.getThemeColor(id: Int): Int = resolveColor(context, id)

fun getAttrColor(context: Context, id: Int): Int = resolveColor(context, id)

@JvmName("getAttrColorContextExt")
fun Context.getAttrColor(id: Int): Int = resolveColor(this, id)

fun View.getAttrColor(id: Int): Int = resolveColor(context, id)

/** The drawable resource [id]; a missing one is an error. */
fun getDrawableCompat(context: Context, id: Int): Drawable =
    ContextCompat.getDrawable(context, id) ?: throw IllegalArgumentException("No drawable for id $id")

@JvmName("getDrawableCompatContextExt")
fun Context.getDrawableCompat(id: Int): Drawable = getDrawableCompat(this, id)

fun View.getDrawableCompat(id: Int): Drawable = getDrawableCompat(context, id)

/** Shows [text] in the view, or hides the view (GONE) when it is null or empty. */
fun setTextOrGone(textView: TextView, text: CharSequence?) {
    if (text.isNullOrEmpty()) {
        textView.visibility = View.GONE
    } else {
        textView.text = text
        textView.visibility = View.VISIBLE
    }
}

@JvmName("setTextOrGoneTextViewExt")
fun TextView.setTextOrGone(text: CharSequence?) = setTextOrGone(this, text)

fun setTextOrHide(textView: TextView, text: CharSequence?) = setTextOrGone(textView, text)

@JvmName("setTextOrHideTextViewExt")
fun TextView.setTextOrHide(text: CharSequence?) = setTextOrGone(this, text)

/** The activity this context belongs to, unwrapping context wrappers, or null. */
fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) {
            return current
        }
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}

/** The [FlipboardActivity] that shows this view; a view outside one is an error. */
@JvmName("findActivityViewExt")
fun View.findActivity(): FlipboardActivity =
    context.findActivity() as? FlipboardActivity
        ?: throw IllegalStateException("View is not inside a FlipboardActivity")

fun findActivity(view: View): FlipboardActivity = view.findActivity()

fun getDrawable(context: Context, id: Int): Drawable = getDrawableCompat(context, id)

/** The string [resId] names, or null for id 0. */
fun Context.getStringOrNull(resId: Int): String? = if (resId == 0) null else getString(resId)
