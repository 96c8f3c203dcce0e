package settings

import flipboard.service.SettingsPrefs

/** The feed layout ("next generation layout") setting that section pages are built with. */
object NglSettings {
    /** The layout mode set in the settings; "default" when none is. */
    val layoutMode: String
        get() = SettingsPrefs.getGlobalSharedPrefs().getString("pref_key_ngl_layout_mode", null) ?: "default"
}
