package app.startup

import android.content.pm.PackageManager
import android.view.View
import flipboard.service.FlipboardManager

/**
 * UI helpers shared across screens.
 */
object FlipboardUiUtils {

    /**
     * The camera check of the happy-user rule (UserEngagement.isHappyUser): true when the device
     * has a front-facing camera.
     */
    @JvmStatic
    fun isDeletionWarningNeeded(): Boolean =
        FlipboardManager.instance.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)

    /** True when the app is laid out right to left (an RTL language is in use). */
    @JvmStatic
    fun isRtlLayoutEnabled(): Boolean =
        FlipboardManager.instance.appResources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /** The user agent [userAgent] with the app's name and version added. */
    @JvmStatic
    fun buildUserAgent(userAgent: String): String =
        userAgent + " Flipboard/" + FlipboardManager.instance.versionName

    /** Throws when not called on the main thread; [where] names the caller in the message. */
    @JvmStatic
    fun checkUiThread(where: String) {
        check(android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) { "$where must run on the UI thread" }
    }

    /**
     * Tints a chameleon icon: white on a dark (inverted) background, otherwise the secondary text
     * color of the theme, or its accent when [selected].
     */
    @JvmStatic
    fun bindChameleonImage(view: flipboard.gui.FLChameleonImageView, inverted: Boolean, selected: Boolean) {
        val attr = if (selected) android.R.attr.colorAccent else android.R.attr.textColorSecondary
        view.setDefaultColor(if (inverted) android.graphics.Color.WHITE else util.getThemeColor(view.context, attr))
    }

    /** Writes [bitmap] to [file] as a JPEG. */
    @JvmStatic
    fun saveBitmapAsJpeg(bitmap: android.graphics.Bitmap, file: java.io.File) {
        java.io.FileOutputStream(file).use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Shows the string [textRes] in a snackbar on [view]; [callback] hears when it is dismissed. */
    @JvmStatic
    fun showSnackbarWithCallback(view: View, context: android.content.Context, textRes: Int,
                                 callback: com.google.android.material.snackbar.Snackbar.Callback?) {
        val snackbar = com.google.android.material.snackbar.Snackbar.make(view, context.getString(textRes),
            com.google.android.material.snackbar.Snackbar.LENGTH_SHORT)
        if (callback != null) snackbar.addCallback(callback)
        snackbar.show()
    }

    /** Marks [label] in the debug log, for tracing slow paths. */
    @JvmStatic
    fun trace(label: String) {
        android.util.Log.v("flip", "trace: $label")
    }

    /** Shows a snackbar with the string [textRes] on [view] (nothing when there is no view). */
    @JvmStatic
    fun showSnackbar(view: View?, context: android.content.Context, textRes: Int, duration: Int) {
        view ?: return
        com.google.android.material.snackbar.Snackbar.make(view, context.getString(textRes), duration).show()
    }

    /** Shows a snackbar with [text] on [view] (nothing when there is no view). */
    @JvmStatic
    fun showSnackbarText(view: View?, text: CharSequence, duration: Int) {
        view ?: return
        com.google.android.material.snackbar.Snackbar.make(view, text, duration).show()
    }

    /** [id] without its "auth/" prefix (magazine and user ids are logged that way). */
    @JvmStatic
    fun stripAuthPrefix(id: String?): String? = id?.removePrefix("auth/")

    /** The layout direction for text in [language] (an ISO code): right-to-left for Arabic, Hebrew, Persian and Urdu. */
    @JvmStatic
    fun layoutDirectionFor(language: String?): Int =
        if (language != null && android.text.TextUtils.getLayoutDirectionFromLocale(java.util.Locale(language)) == View.LAYOUT_DIRECTION_RTL) {
            View.LAYOUT_DIRECTION_RTL
        } else {
            View.LAYOUT_DIRECTION_LTR
        }

    /** Shows the string [textRes] in a snackbar on [view] with an [actionRes] button that runs [listener]. */
    @JvmStatic
    fun showSnackbarWithAction(view: View?, context: android.content.Context, textRes: Int, actionRes: Int,
                               listener: View.OnClickListener) {
        view ?: return
        com.google.android.material.snackbar.Snackbar.make(view, context.getString(textRes),
            com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
            .setAction(actionRes, listener)
            .show()
    }
}
