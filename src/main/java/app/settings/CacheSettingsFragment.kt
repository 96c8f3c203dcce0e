/*
 * Builds a screen where the user picks where the cache is stored and its maximum size, and can
 * clear it; the companion turns the stored strings back into enum values. Both enums supply the
 * list labels and also the strings written to preferences, so the screen and the readers agree on
 * values. Clearing waits for the user to confirm in a dialog.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import ui.UiUtils
import app.startup.setTitleRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import res.StringIds

/**
 * Preference fragment which displays cache settings.
 */
class CacheSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Possible locations for where the cache is stored.
     */
    enum class CacheLocation(val location: String, @StringRes val displayNameResId: Int) {
        /**
         * The location string is the value stored under cache_location and the resource id is only
         * its label; renaming a location string leaves old saved values unmatched, so they read
         * back as EXTERNAL_STORAGE.
         */
        EXTERNAL_STORAGE("external", StringIds.cacheLocationExternal),
        INTERNAL_STORAGE("internal", StringIds.cacheLocationInternal)
    }

    /**
     * Possible sizes for the maximum size of the cache.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        /**
         * The display name is also the stored value under cache_size, so renaming one makes saved
         * choices fall back to MB_128 when read.
         */
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB"),
    }

    /**
     * Returns true at once to mark the click handled; the cache is cleared later and only from the
     * positive button, while the negative button has no listener and just dismisses.
     */
    private fun onClearCacheClicked(context: Context, preference: Preference): Boolean {
        MaterialAlertDialogBuilder(context)
            .setTitleRes(StringIds.clearCacheTitle)
            .setMessage(StringIds.clearCacheMessage)
            .setPositiveButton(StringIds.clearCacheConfirm) { _, _ ->
                clearCache(context)
            }
            .setNegativeButton(StringIds.cancelButton, null)
            .show()
        return true
    }

    private fun clearCache(context: Context) {
        UiUtils.clearCaches()
        Toast.makeText(context, StringIds.cacheClearedMessage, Toast.LENGTH_SHORT).show()
    }

    /**
     * Functions for reading the current cache settings.
     */
    companion object CacheSettingsPrefs {
        /**
         * A missing key or a string matching no location falls back to EXTERNAL_STORAGE, e.g.
         * "internal" gives INTERNAL_STORAGE and "usb" gives EXTERNAL_STORAGE.
         */
        fun getCacheLocation(): CacheLocation {
            val locationString =
                SettingsPrefs.getGlobalSharedPrefs().getString("cache_location", CacheLocation.EXTERNAL_STORAGE.location)
            return CacheLocation.values().find { it.location == locationString } ?: CacheLocation.EXTERNAL_STORAGE
        }

        /**
         * Matches on display name, so "256MB" gives MB_256 while an unknown string such as "100MB"
         * gives MB_128.
         */
        fun getCacheSize(): CacheSize {
            val sizeString = SettingsPrefs.getGlobalSharedPrefs().getString("cache_size", CacheSize.MB_128.displayName)
            return CacheSize.values().find { it.displayName == sizeString } ?: CacheSize.MB_128
        }

        /**
         * Joins the localized location label and the size name, e.g. the internal label followed
         * by ", 64MB", using the manager's app context so no fragment instance is needed.
         */
        fun getSummary(): String {
            val appContext = FlipboardManager.instance.appContext
            return appContext.getString(getCacheLocation().displayNameResId) + ", " + getCacheSize().displayName
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, key: String?) {
        // Set before the screen and preferences are created so the keys below persist into this
        // named file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        ListPreference(context).apply {
            this.key = "cache_location"
            setTitle(StringIds.cacheLocationTitle)
            setDialogTitle(StringIds.cacheLocationTitle)
            entries = CacheLocation.values().map { getString(it.displayNameResId) }.toTypedArray()
            entryValues = CacheLocation.values().map { it.location }.toTypedArray()
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        ListPreference(context).apply {
            this.key = "cache_size"
            setTitle(StringIds.cacheSizeTitle)
            setDialogTitle(StringIds.cacheSizeTitle)
            entries = CacheSize.values().map { it.displayName }.toTypedArray()
            // Labels double as stored values, which is what getCacheSize matches against.
            entryValues = entries
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDefaultValue(CacheSize.MB_128.displayName)
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        Preference(context).apply {
            setTitle(StringIds.clearCacheTitle)
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onClearCacheClicked(
                    context,
                    it
                )
            }
            isIconSpaceReserved = false
            screen.addPreference(this)
        }

        preferenceScreen = screen
    }
}
