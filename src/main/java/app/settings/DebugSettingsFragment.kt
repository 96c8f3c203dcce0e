/*
 * Builds a debug screen of ad-related switches, lists and action rows entirely in code, saved to
 * the "flipboard_settings" preferences file. onCreatePreferences adds a master "enable ads" switch
 * and installs the screen. It then calls four helpers, and each adds a category that depends on
 * that switch, so turning the switch off disables every category. List rows store string values,
 * where "-1" means no override. Action rows open dialogs from DebugOverrides or AdOverrideSettings
 * and refresh their own summary through a callback. A global-preferences listener, registered in
 * onCreate and removed in onDestroy, keeps the GAM ad unit row's summary current.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import dk.StringUtils
import flipboard.service.AdOverrideSettings
import flipboard.service.ConfigManager
import flipboard.service.DebugOverrides
import flipboard.service.SettingsPrefs
import pm.NumberFormatter

class DebugSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This is set before the screen and its preferences are created, so every keyed preference
        // below reads its saved value from this file and writes to it, not the default preferences
        // file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        screen.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_ads"
            title = "Enable ads"
            summary = "(currently only applies to Flipping UI)"
            // It defaults to on, so the categories that depend on this switch start enabled when
            // no value has been stored yet.
            setDefaultValue(true)
            isIconSpaceReserved = false
        })
        // The screen is installed before the categories are added because setting a dependency
        // looks up its key through the preference manager's current screen. If
        // "pref_key_enable_ads" could not be found there yet, registering the dependency would
        // throw.
        preferenceScreen = screen

        // This call order fixes the on-screen order of the categories: General, Flint, GAM,
        // Amazon. That differs from the order in which the helpers are declared.
        addGeneralCategory(context, screen)
        addFlintCategory(context, screen)
        addGamCategory(context, screen)
        addAmazonCategory(context, screen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener goes on the global preferences from SettingsPrefs, not on this screen's
        // file. It is kept in a field because SharedPreferences holds listeners only weakly, so a
        // listener that nothing else references could be collected and stop firing.
        SettingsPrefs.getGlobalSharedPrefs().registerOnSharedPreferenceChangeListener(prefsListener)
    }

    override fun onDestroy() {
        // It is removed before super.onDestroy, so later writes no longer call back into this
        // fragment; it is paired with the register call in onCreate.
        SettingsPrefs.getGlobalSharedPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onDestroy()
    }

    // Keeps the ad unit picker's summary in sync when the GAM unit override changes
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "pref_key_gam_unit_id_override") {
            // findPreference returns null if the row is not on the current screen, and the safe
            // call then skips the update. The new summary comes from AdOverrideSettings, not from
            // the changed value.
            findPreference<Preference>("pref_key_ad_unit_id_override_picker")?.summary = AdOverrideSettings.getGamOverrideSummary()
        }
    }

    private fun addGeneralCategory(context: Context, screen: PreferenceScreen) {
        val generalCategory = PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
        }
        screen.addPreference(generalCategory)
        // The dependency is set after the category joins the screen. With the master switch off,
        // this category and every row inside it are disabled.
        generalCategory.dependency = "pref_key_enable_ads"

        generalCategory.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_ad_fetch_toast"
            title = "Enable ad fetch toast"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })
        generalCategory.addPreference(ListPreference(context).apply {
            key = "pref_key_ad_prep_override_flipping"
            title = "Ad Prep Override (Flipping)"
            // The summary shows the chosen entry's label, so with the default "-1" the row reads
            // "(No override, default: …)".
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Prep Override (Flipping)"
            // This builds 11 labels, -1 and then 0..9, in the same order as entryValues. Index 0
            // pairs the no-override label with "-1", and index 4 pairs "3" with "3". The default
            // in the first label is read from ConfigManager once, when the screen is built.
            entries = (intArrayOf(-1) + (0..9).toList().toIntArray()).map {
                if (it == -1) "(No override, default: " + ConfigManager.config.adPrep + ")" else it.toString()
            }.toTypedArray()
            // ListPreference persists strings, so picking 3 stores "3", and "-1" stands for no
            // override.
            entryValues = (intArrayOf(-1) + (0..9).toList().toIntArray()).map {
                it.toString()
            }.toTypedArray()
            // This matches the first entry value, so an unset key displays as the no-override
            // label.
            setDefaultValue("-1")
            isIconSpaceReserved = false
        })
        generalCategory.addPreference(ListPreference(context).apply {
            key = "pref_key_ad_prep_override_ngl"
            title = "Ad Prep Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Prep Override (NGL)"
            entries = (intArrayOf(-1) + (0..9).toList().toIntArray()).map {
                // The layout is the same as the Flipping list, but the no-override label shows
                // config.adPrepNGL.
                if (it == -1) "(No override, default: " + ConfigManager.config.adPrepNGL + ")" else it.toString()
            }.toTypedArray()
            entryValues = (intArrayOf(-1) + (0..9).toList().toIntArray()).map {
                it.toString()
            }.toTypedArray()
            setDefaultValue("-1")
            isIconSpaceReserved = false
        })
        generalCategory.addPreference(ListPreference(context).apply {
            key = "pref_key_ad_insertion_range_override_flipping"
            title = "Ad Insertion Range Override (Flipping)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = title.toString()
            // There are six entries, -1 and then 1..5, so unlike the ad prep lists there is no 0
            // option. The config default is passed through NumberFormatter.format with argument 1
            // before it is shown.
            entries = (intArrayOf(-1) + (1..5).toList().toIntArray()).map {
                if (it == -1) "(No override, default: " + NumberFormatter.format(ConfigManager.config.adInsertionRange, 1) + ")" else it.toString()
            }.toTypedArray()
            entryValues = (intArrayOf(-1) + (1..5).toList().toIntArray()).map {
                it.toString()
            }.toTypedArray()
            setDefaultValue("-1")
            isIconSpaceReserved = false
        })
        generalCategory.addPreference(ListPreference(context).apply {
            key = "pref_key_ad_insertion_range_override_ngl"
            title = "Ad Insertion Range Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = title.toString()
            // This works like the Flipping range list, but uses adInsertionRangeNGL for the
            // default label.
            entries = (intArrayOf(-1) + (1..5).toList().toIntArray()).map {
                if (it == -1) "(No override, default: " + NumberFormatter.format(ConfigManager.config.adInsertionRangeNGL, 1) + ")" else it.toString()
            }.toTypedArray()
            entryValues = (intArrayOf(-1) + (1..5).toList().toIntArray()).map {
                it.toString()
            }.toTypedArray()
            setDefaultValue("-1")
            isIconSpaceReserved = false
        })
        // The row has no key, so nothing is persisted for it; it only reads lastAdReportUrl.
        generalCategory.addPreference(Preference(context).apply {
            title = "Copy the last ad report's S3 url"
            // The summary is captured once, when the screen is built. A URL saved later does not
            // show until the screen is rebuilt, although the click below reads the current value.
            summary = lastAdReportUrl
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                // This reads the getter again, so an empty string is copied when no report URL has
                // been saved.
                StringUtils.copyToClipboard(context, lastAdReportUrl)
                Toast.makeText(context, "Copied!", Toast.LENGTH_LONG).show()
                true
            }
        })
    }

    private fun addAmazonCategory(context: Context, screen: PreferenceScreen) {
        val amazonCategory = PreferenceCategory(context).apply {
            title = "Amazon"
            isIconSpaceReserved = false
        }
        screen.addPreference(amazonCategory)
        // Like the other categories it depends on the master switch; it is the last category added
        // to the screen.
        amazonCategory.dependency = "pref_key_enable_ads"

        amazonCategory.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_amazon_aps_test_mode"
            title = "Enable Amazon ads test mode"
            setDefaultValue(false)
            // The new value arrives untyped, so it is compared with true, and null or any
            // non-Boolean reads as disabled. Returning true lets the switch store the change.
            setOnPreferenceChangeListener { _, mode ->
                DebugToaster.show(context, "Test mode " + if (mode == true) "enabled" else "disabled")
                true
            }
            isIconSpaceReserved = false
        })
    }

    private fun addFlintCategory(context: Context, screen: PreferenceScreen) {
        val flintCategory = PreferenceCategory(context).apply {
            title = "Flint"
            isIconSpaceReserved = false
        }
        screen.addPreference(flintCategory)
        flintCategory.dependency = "pref_key_enable_ads"

        // The base URL is kept by DebugOverrides, not under a key here. The dialog's callback
        // refreshes this row's summary after a change.
        flintCategory.addPreference(Preference(context).apply {
            title = "Flint base URL"
            summary = DebugOverrides.getBaseUrl()
            setOnPreferenceClickListener {
                // The lambda runs as the dialog's callback. Inside the surrounding apply, summary
                // refers to this row's own property.
                DebugOverrides.showBaseUrlDialog(context) {
                    summary = DebugOverrides.getBaseUrl()
                    DebugToaster.show(context, "Flint base URL changed")
                }
                true
            }
            isIconSpaceReserved = false
        })
        flintCategory.addPreference(Preference(context).apply {
            title = "Ad override"
            // readAdOverride falls back to "(No override)" when DebugOverrides returns null.
            summary = readAdOverride()
            setOnPreferenceClickListener {
                DebugOverrides.showAdOverrideDialog(context) {
                    summary = readAdOverride()
                }
                true
            }
            isIconSpaceReserved = false
        })
        flintCategory.addPreference(Preference(context).apply {
            title = "Order override"
            summary = readOrderOverride()
            setOnPreferenceClickListener {
                DebugOverrides.showOrderOverrideDialog(context) {
                    summary = readOrderOverride()
                }
                true
            }
            isIconSpaceReserved = false
        })

        flintCategory.addPreference(ListPreference(context).apply {
            // The values are seconds as strings: "-1" means no override, "0" disables the cap, and
            // "300" pairs with the 5-minute label. The entries and entryValues arrays must keep
            // the same length and order.
            key = "pref_key_persistent_video_ad_frequency_cap_override"
            title = "Persistent Video Ad Frequency Cap Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = title.toString()
            // The first label shows showPersistentVideoTimeoutSeconds as read from config when the
            // screen is built.
            entries = arrayOf(
                "(No override, default: " + ConfigManager.config.showPersistentVideoTimeoutSeconds + "s)",
                "Disable frequency cap",
                "30 seconds",
                "1 minute (60s)",
                "5 minutes (300s)",
                "1 hour (3600s)"
            )
            entryValues = arrayOf(
                "-1",
                "0",
                "30",
                "60",
                "300",
                "3600"
            )
            setDefaultValue("-1")
            isIconSpaceReserved = false
        })
    }

    private fun addGamCategory(context: Context, screen: PreferenceScreen) {
        val gamCategory = PreferenceCategory(context).apply {
            title = "GAM"
            isIconSpaceReserved = false
        }
        screen.addPreference(gamCategory)
        gamCategory.dependency = "pref_key_enable_ads"

        gamCategory.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_dfp_direct_request"
            title = "Enable GAM direct request"
            summary = "(skips requesting ad from Flint)"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })
        gamCategory.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_dfp_debug_menu_in_toolbar"
            title = "Enable GAM debug menu in Toolbar overflow"
            // The view stays drawn as enabled even when the master switch disables the GAM
            // category, but the preference itself is still disabled and ignores clicks.
            shouldDisableView = false
            setDefaultValue(false)
            setOnPreferenceChangeListener { _, enabled ->
                DebugToaster.show(context, "GAM debug menu " + if (enabled == true) "enabled" else "disabled")
                true
            }
            isIconSpaceReserved = false
        })
        gamCategory.addPreference(Preference(context).apply {
            // The key lets prefsListener find this row and refresh its summary. The row stores no
            // value of its own.
            key = "pref_key_ad_unit_id_override_picker"
            isSelectable = true
            title = "GAM Ad Unit ID Override"
            // This is the initial summary; later changes to pref_key_gam_unit_id_override update
            // it through prefsListener.
            summary = AdOverrideSettings.getGamOverrideSummary()
            // No click listener is set. Clicking asks the host to show AdOverridesFragment through
            // PreferenceFragmentCompat's handling of fragment preferences.
            fragment = AdOverridesFragment::class.java.name
            isIconSpaceReserved = false
        })
        gamCategory.addPreference(Preference(context).apply {
            title = "Pre-roll Ad Unit ID Override"
            summary = readPreRollOverride()
            setOnPreferenceClickListener {
                // As with the Flint rows, the callback re-reads the override so the summary
                // reflects what the dialog saved.
                AdOverrideSettings.showPrerollAdOverrideDialog(context) {
                    summary = readPreRollOverride()
                }
                true
            }
            isIconSpaceReserved = false
        })
        gamCategory.addPreference(Preference(context).apply {
            title = "FLCPM Override"
            summary = readFlcpmOverride()
            setOnPreferenceClickListener {
                AdOverrideSettings.showFlcpmOverrideDialog(context) {
                    summary = readFlcpmOverride()
                }
                true
            }
            isIconSpaceReserved = false
        })
    }

    companion object {
        /**
         * The setter uses this constant, while the getter reads the same key written out as a
         * literal, so both must change together.
         */
        private const val AD_REPORT_URL_PREF_KEY = "last_ad_report_url"
        var lastAdReportUrl: String
            get() {
                // The URL is stored in the global preferences, not in flipboard_settings. The
                // elvis turns the nullable result of getString into "", so callers always get a
                // non-null string.
                return SettingsPrefs.getGlobalSharedPrefs().getString("last_ad_report_url", "") ?: ""
            }
            set(adReportUrl) {
                // apply() writes to disk asynchronously, but the getter sees the new value at once
                // from memory.
                SettingsPrefs.getGlobalSharedPrefs().edit()
                    .putString(AD_REPORT_URL_PREF_KEY, adReportUrl).apply()
            }

        /**
         * Each read helper maps a null override to "(No override)" for display as a summary.
         */
        private fun readAdOverride(): String {
            return DebugOverrides.getAdOverride() ?: "(No override)"
        }

        private fun readOrderOverride(): String {
            return DebugOverrides.getOrderOverride() ?: "(No override)"
        }

        private fun readPreRollOverride(): String {
            return AdOverrideSettings.getPrerollAdOverride() ?: "(No override)"
        }

        private fun readFlcpmOverride(): String {
            return AdOverrideSettings.getFlcpmOverride() ?: "(No override)"
        }
    }
}
