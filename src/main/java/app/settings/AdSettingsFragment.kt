/*
 * Builds, in code, a debug screen of ad overrides in two categories, "Flint" and "GAM". The ad,
 * order and pre-roll entries each show their current override as a summary. Clicking one opens a
 * dialog, and the dialog's callback reads the override again, so the summary shows the new choice.
 * The GAM ad unit picker opens AdOverridesFragment. Its summary is kept current by a listener on
 * the global shared preferences, registered in onCreate and removed in onDestroy. The two
 * checkboxes are stored under their keys in the "flipboard_settings" file named in
 * onCreatePreferences.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.AdOverrideSettings
import flipboard.service.DebugOverrides
import flipboard.service.SettingsPrefs

class AdSettingsFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * These are computed properties, so every access calls the read function again and nothing
         * is cached. The click callbacks below depend on this to show a changed value. A null
         * override becomes the text "(No override)".
         */
        val adOverride: String get() = readAdOverride()
        val orderOverride: String get() = readOrderOverride()
        val prerollOverride: String get() = readPrerollOverride()

        private fun readPrerollOverride() =
            AdOverrideSettings.getPrerollAdOverride() ?: "(No override)"

        /**
         * This does the same null fallback as readPrerollOverride, written out step by step
         * instead of with the elvis operator.
         */
        private fun readOrderOverride(): String {
            var orderOverride = DebugOverrides.getOrderOverride()
            if (orderOverride == null) {
                orderOverride = "(No override)"
            }
            return orderOverride
        }

        private fun readAdOverride(): String {
            var adOverride = DebugOverrides.getAdOverride()
            if (adOverride == null) {
                adOverride = "(No override)"
            }
            return adOverride
        }
    }

    /**
     * This listener reacts only to the "pref_key_gam_unit_id_override" key. It finds the picker by
     * the key set in addGamCategory. The safe call skips the update when no preference with that
     * key is on the current screen.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "pref_key_gam_unit_id_override") {
            findPreference<Preference>("pref_key_ad_unit_id_override_picker")?.setSummary(AdOverrideSettings.getGamOverrideSummary())
        }
    }

    private fun addFlintCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("Flint")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val adOverridePref = Preference(context)
        adOverridePref.setTitle("Ad override")
        adOverridePref.setSummary(adOverride)
        // Returning true marks the click as handled. The callback reads adOverride again after the
        // dialog has changed it.
        adOverridePref.setOnPreferenceClickListener {
            DebugOverrides.showAdOverrideDialog(context) { adOverridePref.setSummary(adOverride) }
            true
        }
        adOverridePref.setIconSpaceReserved(false)
        category.addPreference(adOverridePref)

        val orderOverridePref = Preference(context)
        orderOverridePref.setTitle("Order override")
        orderOverridePref.setSummary(orderOverride)
        orderOverridePref.setOnPreferenceClickListener {
            DebugOverrides.showOrderOverrideDialog(context) { orderOverridePref.setSummary(orderOverride) }
            true
        }
        orderOverridePref.setIconSpaceReserved(false)
        category.addPreference(orderOverridePref)
    }

    private fun addGamCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle("GAM")
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val directRequestPref = CheckBoxPreference(context)
        directRequestPref.setKey("pref_key_enable_dfp_direct_request")
        directRequestPref.setTitle("Enable GAM direct request")
        directRequestPref.setDefaultValue(false)
        directRequestPref.setIconSpaceReserved(false)
        category.addPreference(directRequestPref)

        val debugMenuPref = CheckBoxPreference(context)
        debugMenuPref.setKey("pref_key_enable_dfp_debug_menu_in_toolbar")
        debugMenuPref.setTitle("Enable GAM debug menu in Toolbar overflow")
        debugMenuPref.setShouldDisableView(false)
        debugMenuPref.setDefaultValue(false)
        // newValue == true treats null or any non-Boolean value as disabled. Returning true lets
        // the checkbox save the new value while the restart dialog is shown.
        debugMenuPref.setOnPreferenceChangeListener { _, newValue: Any? ->
            val enabled = newValue == true
            AppRestarter.showRestartDialog(
                context,
                "GAM debug menu " + (if (enabled) "enabled" else "disabled")
            )
            true
        }
        debugMenuPref.setIconSpaceReserved(false)
        category.addPreference(debugMenuPref)

        val gamOverridePref = Preference(context)
        gamOverridePref.setKey("pref_key_ad_unit_id_override_picker")
        gamOverridePref.setSelectable(true)
        gamOverridePref.setTitle("GAM Ad Unit ID Override")
        gamOverridePref.setSummary(AdOverrideSettings.getGamOverrideSummary())
        // Clicking this entry opens AdOverridesFragment through the preference's fragment name,
        // not through a click listener.
        gamOverridePref.setFragment(AdOverridesFragment::class.java.name)
        gamOverridePref.setIconSpaceReserved(false)
        category.addPreference(gamOverridePref)

        val prerollOverridePref = Preference(context)
        prerollOverridePref.setTitle("Pre-roll Ad Unit ID Override")
        prerollOverridePref.setSummary(prerollOverride)
        prerollOverridePref.setOnPreferenceClickListener {
            AdOverrideSettings.showPrerollAdOverrideDialog(
                context
            ) { prerollOverridePref.setSummary(prerollOverride) }
            true
        }
        prerollOverridePref.setIconSpaceReserved(false)
        category.addPreference(prerollOverridePref)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This has to be set before the keyed checkboxes are added. Otherwise they would read and
        // write the default preferences file instead of "flipboard_settings".
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        addFlintCategory(context, screen)
        addGamCategory(context, screen)

        setPreferenceScreen(screen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SharedPreferences keeps its change listeners only weakly. Holding the listener in a
        // field keeps it alive until onDestroy unregisters it.
        SettingsPrefs.getGlobalSharedPrefs().registerOnSharedPreferenceChangeListener(prefListener)
    }

    override fun onDestroy() {
        SettingsPrefs.getGlobalSharedPrefs()
            .unregisterOnSharedPreferenceChangeListener(prefListener)
        super.onDestroy()
    }
}
