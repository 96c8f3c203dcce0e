package config

import android.content.SharedPreferences

/**
 * Reads the server settings from the settings preferences on every access, so a base URL saved
 * there (the debug menu's override) applies to the next client built; without one the default
 * server is used.
 */
class ServerConfigImpl(
    private val sharedPreferences: SharedPreferences,
    private val defaultServerUrl: String,
) : ServerConfig {
    override val baseUrl: String
        get() = sharedPreferences.getString(KEY_BASE_URL_OVERRIDE, null) ?: defaultServerUrl

    override val isJaegerDebugEnabled: Boolean
        get() = sharedPreferences.getBoolean(KEY_JAEGER_DEBUG, false)

    private companion object {
        const val KEY_BASE_URL_OVERRIDE = "pref_key_flap_base_url_override"
        const val KEY_JAEGER_DEBUG = "pref_key_enable_jaeger_debug"
    }
}
