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
         * Computed getters, so each read fetches the current override; the dialog callbacks rely
         * on this to refresh summaries.
         */
        val adOverride: String get() = readAdOverride()
        val orderOverride: String get() = readOrderOverride()
        val prerollOverride: String get() = readPrerollOverride()

        /**
         * A null override is shown as the "(No override)" placeholder.
         */
        private fun readPrerollOverride() =
            AdOverrideSettings.getPrerollAdOverride() ?: "(No override)"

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
     * Kept in a field because SharedPreferences holds listeners only weakly. The picker key must
     * match the key assigned in addGamCategory, and ?. skips the update when the lookup gives
     * null.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "pref_key_gam_unit_id_override") {
            B<Preference>("pref_key_ad_unit_id_override_picker")?.J0(AdOverrideSettings.getGamOverrideSummary())
        }
    }

    private fun addFlintCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.M0("Flint")
        category.y0(false)
        screen.T0(category)

        val adOverridePref = Preference(context)
        adOverridePref.M0("Ad override")
        adOverridePref.J0(adOverride)
        adOverridePref.E0 {
            // The callback re-reads adOverride so the summary shows the value the dialog just
            // saved.
            DebugOverrides.showAdOverrideDialog(context) { adOverridePref.J0(adOverride) }
            true
        }
        adOverridePref.y0(false)
        category.T0(adOverridePref)

        val orderOverridePref = Preference(context)
        orderOverridePref.M0("Order override")
        orderOverridePref.J0(orderOverride)
        orderOverridePref.E0 {
            DebugOverrides.showOrderOverrideDialog(context) { orderOverridePref.J0(orderOverride) }
            true
        }
        orderOverridePref.y0(false)
        category.T0(orderOverridePref)
    }

    private fun addGamCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.M0("GAM")
        category.y0(false)
        screen.T0(category)

        val directRequestPref = CheckBoxPreference(context)
        directRequestPref.A0("pref_key_enable_dfp_direct_request")
        directRequestPref.M0("Enable GAM direct request")
        directRequestPref.r0(false)
        directRequestPref.y0(false)
        category.T0(directRequestPref)

        val debugMenuPref = CheckBoxPreference(context)
        debugMenuPref.A0("pref_key_enable_dfp_debug_menu_in_toolbar")
        debugMenuPref.M0("Enable GAM debug menu in Toolbar overflow")
        debugMenuPref.H0(false)
        debugMenuPref.r0(false)
        debugMenuPref.D0 { _, newValue: Any? ->
            val enabled = newValue == true
            // The restart prompt names the new state in its message.
            AppRestarter.promptRestart(
                context,
                "GAM debug menu " + (if (enabled) "enabled" else "disabled")
            )
            true
        }
        debugMenuPref.y0(false)
        category.T0(debugMenuPref)

        val gamOverridePref = Preference(context)
        gamOverridePref.A0("pref_key_ad_unit_id_override_picker")
        gamOverridePref.G0(false)
        gamOverridePref.M0("GAM Ad Unit ID Override")
        gamOverridePref.J0(AdOverrideSettings.getGamOverrideSummary())
        gamOverridePref.v0(AdOverridesFragment::class.java.name)
        gamOverridePref.y0(false)
        category.T0(gamOverridePref)

        val prerollOverridePref = Preference(context)
        prerollOverridePref.M0("Pre-roll Ad Unit ID Override")
        prerollOverridePref.J0(prerollOverride)
        prerollOverridePref.E0 {
            AdOverrideSettings.showPrerollAdOverrideDialog(
                context
            ) { prerollOverridePref.J0(prerollOverride) }
            true
        }
        prerollOverridePref.y0(false)
        category.T0(prerollOverridePref)
    }

    override fun R(savedInstanceState: Bundle?, rootKey: String?) {
        M().r("flipboard_settings")
        val context = requireContext()
        val screen = M().a(context)

        addFlintCategory(context, screen)
        addGamCategory(context, screen)

        Z(screen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy so the listener never outlives the fragment.
        SettingsPrefs.getGlobalSharedPrefs().registerOnSharedPreferenceChangeListener(prefListener)
    }

    override fun onDestroy() {
        SettingsPrefs.getGlobalSharedPrefs()
            .unregisterOnSharedPreferenceChangeListener(prefListener)
        super.onDestroy()
    }
}
