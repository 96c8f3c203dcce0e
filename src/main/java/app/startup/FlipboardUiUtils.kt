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
}
