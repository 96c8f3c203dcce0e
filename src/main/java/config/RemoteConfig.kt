package config

import android.content.Context
import android.content.SharedPreferences

/**
 * The device facts the Flap client reports, read from the display and the settings: the display
 * density (the "screensize" value, as FlapClient sends it) and the experiment variant the user's
 * settings enrol the device in, if any.
 */
class RemoteConfig(
    private val context: Context,
    private val appConfigProvider: AppConfigProvider,
    private val settings: SharedPreferences,
    private val secureStore: SharedPreferences,
) {
    val displayDensity: Float
        get() = context.resources.displayMetrics.density

    /** "ngl" when the settings enrol the device in the NGL variant, else empty. */
    val variant: String
        get() = if (settings.getBoolean(KEY_NGL_VARIANT, false)) "ngl" else ""

    private companion object {
        const val KEY_NGL_VARIANT = "pref_key_ngl_variant"
    }
}
