package util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's grab-bag of Rx scheduling, colour, text and preference helpers (once imported as
 * app.util, extensions, dk, toolbox, reactive, helpers, ui, utils, common ... RxUtils). Rx work
 * runs on the io scheduler and results come back on the Android main thread; the colour getters
 * take a colour resource or a theme attribute (see [resolveColor]).
 */
object RxUtils {
    /**
     * Passes on the results the server marked successful; a failed one ends the stream with an
     * error carrying the server's message.
     */
    @JvmStatic
    fun <T : flipboard.model.FlapObjectResult<*>> flapResults(source: Observable<T>): Observable<T> =
        source.map { result ->
            if (!result.success) {
                throw IllegalStateException(result.errormessage ?: result.displaymessage ?: "request failed")
            }
            result
        }

    /**
     * The stored string set under key, or null when none is stored. The set belongs to the
     * preferences: callers must not change it.
     */
    @JvmStatic
    fun getStringSet(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSet(key, null)

    /** The stored string under [key], or null when none is stored. */
    @JvmStatic
    fun getString(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)

    @JvmStatic
    fun getStringOrNull(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)

    @JvmStatic
    fun getStringPref(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)

    // Schedulers: io for the work, the main thread for the results.

    @JvmStatic
    fun <T : Any> applySchedulers(source: Observable<T>): Observable<T> =
        source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T : Any> applySchedulers(source: Single<T>): Single<T> =
        source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T : Any> applySchedulers(source: Maybe<T>): Maybe<T> =
        source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun applySchedulers(source: Completable): Completable =
        source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T : Any> applyIoSchedulers(source: Observable<T>): Observable<T> = applySchedulers(source)

    @JvmStatic
    fun <T : Any> ioToMain(source: Observable<T>): Observable<T> = applySchedulers(source)

    @JvmStatic
    fun <T : Any> ioToMainSingle(source: Single<T>): Single<T> = applySchedulers(source)

    @JvmStatic
    fun <T : Any> scheduleInBackground(source: Observable<T>): Observable<T> = applySchedulers(source)

    /** Only the subscription (and so the work) moves to the io scheduler. */
    @JvmStatic
    fun <T : Any> applyBackgroundSchedulers(source: Observable<T>): Observable<T> = source.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T : Any> applyBackgroundSchedulers(source: Single<T>): Single<T> = source.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T : Any> schedule(source: Observable<T>): Observable<T> = source.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T : Any> subscribeOnIo(source: Observable<T>): Observable<T> = source.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T : Any> subscribeOnIo(source: Single<T>): Single<T> = source.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T : Any> subscribeOnIo(source: Maybe<T>): Maybe<T> = source.subscribeOn(Schedulers.io())

    @JvmStatic
    fun subscribeOnIo(source: Completable): Completable = source.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T : Any> subscribeInBackground(source: Observable<T>): Observable<T> = source.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T : Any> ioThread(source: Observable<T>): Observable<T> = source.subscribeOn(Schedulers.io())

    /** The subscription (the work above) runs on the main thread, e.g. to build views. */
    @JvmStatic
    fun <T : Any> subscribeOnMainThread(source: Observable<T>): Observable<T> = source.subscribeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T : Any> observeOnMain(source: Observable<T>): Observable<T> = source.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T : Any> observeOnMain(source: Single<T>): Single<T> = source.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T : Any> observeOnMain(source: Maybe<T>): Maybe<T> = source.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun observeOnMain(source: Completable): Completable = source.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T : Any> observeOnMainThread(source: Observable<T>): Observable<T> = observeOnMain(source)

    @JvmStatic
    fun <T : Any> mainThread(source: Observable<T>): Observable<T> = observeOnMain(source)

    @JvmStatic
    fun <T : Any> ui(source: Observable<T>): Observable<T> = observeOnMain(source)

    @JvmStatic
    fun <T : Any> scheduleOnMain(source: Observable<T>): Observable<T> = observeOnMain(source)

    @JvmStatic
    fun scheduleOnMain(source: Completable): Completable = observeOnMain(source)

    // The same, called as extensions (import util.RxUtils.observeOnMain and so on).

    @JvmName("observeOnMainExt")
    fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

    @JvmName("observeOnMainThreadExt")
    fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

    @JvmName("toMainThreadExt")
    fun <T : Any> Observable<T>.toMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

    @JvmName("applyIoSchedulersExt")
    fun <T : Any> Observable<T>.applyIoSchedulers(): Observable<T> = applySchedulers(this)

    // Colours: a colour resource or a theme attribute.

    @JvmStatic
    fun resolveColor(context: Context, id: Int): Int = util.resolveColor(context, id)

    @JvmName("resolveColorExt")
    fun Context.resolveColor(id: Int): Int = util.resolveColor(this, id)

    @JvmStatic
    fun getColor(context: Context, id: Int): Int = util.resolveColor(context, id)

    @JvmStatic
    fun getColorCompat(context: Context, id: Int): Int = util.resolveColor(context, id)

    @JvmStatic
    fun getThemeColor(context: Context, id: Int): Int = util.resolveColor(context, id)

    @JvmStatic
    fun getThemedColor(context: Context, id: Int): Int = util.resolveColor(context, id)

    @JvmStatic
    fun themedColor(context: Context, id: Int): Int = util.resolveColor(context, id)

    @JvmStatic
    fun getAttrColor(context: Context, id: Int): Int = util.resolveColor(context, id)

    @JvmStatic
    fun getColorFromAttribute(context: Context, id: Int): Int = util.resolveColor(context, id)

    @JvmStatic
    fun getColorFromResource(context: Context, id: Int): Int = util.resolveColor(context, id)

    @JvmStatic
    fun colorOf(context: Context, id: Int): Int = util.resolveColor(context, id)

    /** True when the context shows the night (dark) theme. */
    @JvmStatic
    fun isNightMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic
    fun isDarkTheme(context: Context): Boolean = isNightMode(context)

    // Drawables.

    @JvmStatic
    fun getDrawableCompat(context: Context, id: Int): Drawable = util.getDrawableCompat(context, id)

    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable = util.getDrawableCompat(context, id)

    @JvmStatic
    fun loadDrawable(context: Context, id: Int): Drawable = util.getDrawableCompat(context, id)

    /** A tinted copy of [drawable]; the original, which may be shared, is left alone. */
    @JvmStatic
    fun tint(drawable: Drawable, color: Int): Drawable {
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }

    // Text and views.

    @JvmStatic
    fun setText(textView: TextView, text: CharSequence?) {
        textView.text = text
    }

    @JvmStatic
    fun bindText(textView: TextView, text: CharSequence?) {
        textView.text = text
    }

    @JvmName("applyTextExt")
    fun TextView.applyText(text: CharSequence?) {
        this.text = text
    }

    /** Shows [html] as styled text. */
    @JvmName("setHtmlExt")
    fun TextView.setHtml(html: String?) {
        text = if (html == null) null else HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    @JvmStatic
    fun setTextOrGone(textView: TextView, text: CharSequence?) = util.setTextOrGone(textView, text)

    @JvmStatic
    fun setTextOrHide(textView: TextView, text: CharSequence?) = util.setTextOrGone(textView, text)

    @JvmStatic
    fun setTextAndVisibility(textView: TextView, text: CharSequence?) = util.setTextOrGone(textView, text)

    /** Shows [drawable] in the view, or hides the view (GONE) when there is none. */
    @JvmStatic
    fun setDrawableAndVisibility(imageView: ImageView, drawable: Drawable?) {
        imageView.setImageDrawable(drawable)
        imageView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    /** Hides the soft keyboard shown for the window of [view]. */
    @JvmStatic
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun hideSoftKeyboard(view: View) = hideKeyboard(view)

    // Collections and strings.

    @JvmStatic
    fun isNotNullOrEmpty(collection: Collection<*>?): Boolean = collection != null && collection.isNotEmpty()

    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = collection != null && collection.isNotEmpty()

    @JvmStatic
    fun isNotEmpty(map: Map<*, *>?): Boolean = map != null && map.isNotEmpty()

    @JvmStatic
    fun hasItems(collection: Collection<*>?): Boolean = collection != null && collection.isNotEmpty()

    @JvmStatic
    fun nullIfEmpty(value: String?): String? = if (value.isNullOrEmpty()) null else value

    /** [json] as an application/json request part, or null when there is nothing to send. */
    @JvmStatic
    fun toRequestBodyOrNull(json: String?): RequestBody? =
        if (json.isNullOrEmpty()) null else json.toRequestBody("application/json; charset=utf-8".toMediaType())

    /** Drops the hardware layer a sheet animation put on [view]. */
    @JvmStatic
    fun reset(view: View) {
        view.setLayerType(View.LAYER_TYPE_NONE, null)
    }

    /** Resets [view] after its sheet is gone and takes the focus (and keyboard) off it. */
    @JvmStatic
    fun cleanUp(view: View) {
        reset(view)
        view.clearFocus()
    }
    /** Retries a failed request once before the error reaches the subscriber. */
    @JvmStatic
    fun <T : Any> applyRequestPolicy(source: Observable<T>): Observable<T> = source.retry(1)
    /** The status bar's height in pixels; [colorRes] is the colour painted behind it. */
    @JvmStatic
    fun getStatusBarHeight(context: Context, colorRes: Int): Int = toolbox.getStatusBarHeight(context)

    /** Retries a failed source up to three times before the error goes on. */
    @JvmStatic
    fun <T : Any> retryOnError(source: Observable<T>): Observable<T> = source.retry(3)
}
