package dk

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ActivityNotFoundException
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.util.Patterns
import android.view.ViewGroup
import android.content.res.Resources
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Shared view and text helpers (also imported as util/common/helpers/... StringUtils).
 */
object StringUtils {
    /**
     * Debug mode switch: when set, swallowed errors print their stack traces. Off unless the app
     * turns it on.
     */
    @JvmField
    var debug: Boolean = false

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = dpToPx(context, dp)

    /** Same switch as [debug]. */
    @JvmStatic
    var debugEnabled: Boolean
        get() = debug
        set(value) {
            debug = value
        }

    /** The metrics of the device's default display. */
    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    @JvmStatic
    fun screenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun screenHeight(): Int = displayMetrics.heightPixels

    @JvmStatic
    fun getScreenWidth(): Int = screenWidth()

    @JvmStatic
    fun getScreenHeight(): Int = screenHeight()

    @JvmStatic
    fun getDisplayWidth(): Int = screenWidth()

    @JvmStatic
    fun getWindowHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /** [dp] in pixels on the default display. */
    @JvmStatic
    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics).toInt()

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(context, dp.toFloat())

    @JvmStatic
    fun dpToPixels(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())

    @JvmStatic
    fun dpForActivity(dp: Float, activity: Activity): Int = dpToPx(activity, dp)

    /** [px] in dp for the context's display. */
    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).toInt()

    /**
     * [color1] and [color2] mixed channel by channel: [ratio] of [color1] and the rest of
     * [color2].
     */
    @JvmStatic
    fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        val inverse = 1f - ratio
        val a = Color.alpha(color1) * ratio + Color.alpha(color2) * inverse
        val r = Color.red(color1) * ratio + Color.red(color2) * inverse
        val g = Color.green(color1) * ratio + Color.green(color2) * inverse
        val b = Color.blue(color1) * ratio + Color.blue(color2) * inverse
        return Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())
    }

    /** [overlay] (usually translucent) laid over [base]. */
    @JvmStatic
    fun blendColors(overlay: Int, base: Int): Int = androidx.core.graphics.ColorUtils.compositeColors(overlay, base)

    @JvmStatic
    fun isBlank(value: CharSequence?): Boolean = value == null || value.isBlank()

    /** The parts joined into one string, a null part as "null". */
    @JvmStatic
    fun concat(vararg parts: Any?): String = parts.joinToString("")

    @JvmStatic
    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

    @JvmStatic
    fun setText(textView: TextView, text: CharSequence?) {
        textView.text = text
    }

    @JvmStatic
    fun setTextResource(textView: TextView, resId: Int) {
        textView.setText(resId)
    }

    /** Shows [text], or hides the view (GONE) when it is null or empty. */
    @JvmStatic
    fun setTextOrHide(textView: TextView, text: CharSequence?) = util.setTextOrGone(textView, text)

    /** The activity the context belongs to, unwrapping context wrappers, or null. */
    @JvmStatic
    fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current != null) {
            if (current is Activity) {
                return current
            }
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }

    @JvmStatic
    fun getActivity(context: Context): Activity? = findActivity(context)

    /** True when some activity on the device can take [intent]. */
    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()

    @JvmStatic
    fun isIntentSafe(context: Context, intent: Intent): Boolean = canHandleIntent(context, intent)

    /** Puts [text] on the clipboard as plain text. */
    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text ?: ""))
    }

    /** Hides the soft keyboard of the activity's focused view (or its window). */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Focuses [view] and shows the soft keyboard for it, with the given InputMethodManager flags. */
    @JvmStatic
    fun showSoftKeyboard(context: Context, view: View, flags: Int) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        view.requestFocus()
        imm.showSoftInput(view, flags)
    }

    @JvmStatic
    fun setLayerType(view: View, layerType: Int) {
        view.setLayerType(layerType, null)
    }

    /** True when the view and all its ancestors are visible. */
    @JvmStatic
    fun isViewVisible(view: View): Boolean = view.isShown

    /** The nearest ancestor of [view] of type [type], or null. */
    @JvmStatic
    fun <T> getParentOfType(view: View, type: Class<T>): T? {
        var parent = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) {
                return type.cast(parent)
            }
            parent = parent.parent
        }
        return null
    }

    /** Runs [runnable] on the main thread: now when already there, else posted. */
    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    /** Hides the status and navigation bars; a swipe shows them for a while. */
    @JvmStatic
    fun enterFullscreen(activity: Activity) {
        val window = activity.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    @JvmStatic
    fun exitFullscreen(activity: Activity) {
        val window = activity.window ?: return
        WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }

    /** Opens [uri] in whatever app handles it; true when one was started. */
    @JvmStatic
    fun openExternally(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (findActivity(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * An intent opening [url] in an installed app made for it (not a browser, not this app, not a
     * package in [blacklist]), or null when there is none, or when [isMiniApp] is "true".
     */
    @JvmStatic
    fun getAppIntentForUrl(context: Context, url: String, isMiniApp: String?, blacklist: List<String>?): Intent? {
        if (isMiniApp.toBoolean()) return null
        val uri = Uri.parse(url)
        if (uri.scheme != "http" && uri.scheme != "https") return null
        val pm = context.packageManager
        val browsers = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), 0)
            .map { it.activityInfo.packageName }.toSet()
        val match = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, uri), 0).firstOrNull {
            val pkg = it.activityInfo.packageName
            pkg != context.packageName && pkg !in browsers && (blacklist == null || pkg !in blacklist)
        } ?: return null
        return Intent(Intent.ACTION_VIEW, uri).setPackage(match.activityInfo.packageName)
    }

    /** True when the app came preinstalled on the device (a system app, or an update of one). */
    @JvmStatic
    fun isBundledInstall(context: Context): Boolean {
        val flags = context.applicationInfo.flags
        return flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    }

    /** The web URLs in [text], in order, at most [maxCount] of them (0: all). */
    @JvmStatic
    fun getUrlsFromText(text: CharSequence, maxCount: Int): Set<String> {
        val urls = LinkedHashSet<String>()
        val matcher = Patterns.WEB_URL.matcher(text)
        while (matcher.find()) {
            urls.add(matcher.group())
            if (maxCount > 0 && urls.size >= maxCount) {
                break
            }
        }
        return urls
    }

    /**
     * The position of [view]'s top-left corner inside [ancestor] as {x, y}, written into [out]
     * when one is given.
     */
    @JvmStatic
    fun getRelativeLocation(view: View, ancestor: View, out: IntArray?): IntArray {
        val location = out ?: IntArray(2)
        var x = 0
        var y = 0
        var current: View = view
        while (current !== ancestor) {
            x += current.left
            y += current.top
            val parent = current.parent as? View ?: break
            x -= parent.scrollX
            y -= parent.scrollY
            current = parent
        }
        location[0] = x
        location[1] = y
        return location
    }

    /** Sets clipChildren on every ancestor of [view] up to and including [ancestor]. */
    @JvmStatic
    fun setClipChildrenUpTo(view: View, ancestor: View, clip: Boolean) {
        var parent = view.parent
        while (parent is ViewGroup) {
            parent.clipChildren = clip
            if (parent === ancestor) {
                break
            }
            parent = parent.parent
        }
    }

    /**
     * The views beside the path from [view] up to [ancestor]: at each level, the children that
     * neither are nor contain [view].
     */
    @JvmStatic
    fun viewsNotContainingView(view: View, ancestor: View): List<View> {
        val others = ArrayList<View>()
        var child: View = view
        var parent = view.parent
        while (parent is ViewGroup) {
            for (i in 0 until parent.childCount) {
                val sibling = parent.getChildAt(i)
                if (sibling !== child) {
                    others.add(sibling)
                }
            }
            if (parent === ancestor) {
                break
            }
            child = parent
            parent = parent.parent
        }
        return others
    }

    /** A short sideways shake of [view], to flag bad input; the caller starts it. */
    @JvmStatic
    fun createErrorAnimation(view: View): Animator {
        val distance = dpToPx(view.context, 8f).toFloat()
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, distance, -distance, distance, -distance, 0f)
            .setDuration(400)
    }

    /**
     * The device's default web user agent as first, and whether it could be read as second (no
     * WebView on the device gives null and false).
     */
    @JvmStatic
    fun getUserAgentInfo(context: Context): android.util.Pair<String?, Boolean> =
        try {
            android.util.Pair(android.webkit.WebSettings.getDefaultUserAgent(context), true)
        } catch (e: RuntimeException) {
            android.util.Pair(null, false)
        }

    /** Sets the paint flags app text is drawn with: antialiased, subpixel-positioned. */
    @JvmStatic
    fun configurePaint(context: Context, paint: android.text.TextPaint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
    }

    /**
     * Puts [replacement] where [view] stands in its parent, at the same index; with
     * [keepLayoutParams] it takes over the layout params of [view].
     */
    @JvmStatic
    fun replaceView(view: View, replacement: View, keepLayoutParams: Boolean) {
        val parent = view.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(view)
        parent.removeViewAt(index)
        (replacement.parent as? ViewGroup)?.removeView(replacement)
        if (keepLayoutParams && view.layoutParams != null) {
            parent.addView(replacement, index, view.layoutParams)
        } else {
            parent.addView(replacement, index)
        }
    }

    /** Scales the paint's text size by the user's font size setting. */
    fun applyFont(context: Context, paint: android.graphics.Paint) {
        paint.textSize = paint.textSize * context.resources.configuration.fontScale
    }

    /** [dp] in pixels, at most [maxPx]. */
    @JvmStatic
    fun toPxClamped(dp: Float, maxPx: Int): Int = minOf(dpToPx(dp), maxPx)

    /**
     * The factor that turns an image's pixel size into its size in dp on screen: 1, or less when
     * the image (taken as dp) would be wider or taller than the screen.
     */
    @JvmStatic
    fun computeScale(imageWidth: Int, imageHeight: Int): Float {
        if (imageWidth <= 0 || imageHeight <= 0) return 1f
        val density = displayMetrics.density
        return minOf(1f, screenWidth() / density / imageWidth, screenHeight() / density / imageHeight)
    }

    /** A size in dp ([dp]) in pixels. */
    @JvmStatic
    fun scaledPx(dp: Float): Int = dpToPx(dp)

    /** A size in dp ([dp]) in pixels, at most [maxPx]. */
    @JvmStatic
    fun scaledPxClamped(dp: Float, maxPx: Int): Int = toPxClamped(dp, maxPx)

    /** [text] in Unicode normal form C, so composed and decomposed accents compare and show alike. */
    fun normalize(text: CharSequence): CharSequence = java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFC)
}

/** Null for an empty string, the string otherwise. */
fun String.nullIfEmpty(): String? = ifEmpty { null }

/** Null for an empty list, the list otherwise. */
fun <T> List<T>.takeIfNotEmpty(): List<T>? = ifEmpty { null }

/** [dp] in pixels of [context]'s display. */
fun dpToPx(dp: Int, context: android.content.Context): Int = StringUtils.dpToPx(context, dp.toFloat())
