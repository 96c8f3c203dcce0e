/*
 * Builds a settings screen in code, with nothing persisted, for choosing the ad unit id that
 * AdOverrideSettings uses as an override. The screen holds an un-set row, a custom category
 * rebuilt from the stored custom ids, and two categories filled from config maps. Every option row
 * shares selectedPreference, so picking one unchecks the previously picked row, and each click
 * writes the override name and id to AdOverrideSettings.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import util.RxUtils
import flipboard.preference.RadioButtonPreference
import flipboard.service.AdOverrideSettings
import flipboard.service.ConfigManager

class AdOverridesFragment : PreferenceFragmentCompat() {
    // the override option that is currently checked, if any
    private var selectedPreference: CheckBoxPreference? = null

    /**
     * Fills the custom category. After the dialog callback runs or the delete row is clicked, the
     * category is emptied and this method calls itself to rebuild the rows from the stored ids.
     */
    private fun addCustomOverrideOptions(category: PreferenceCategory) {
        val customPref = Preference(category.context).apply {
            title = "<Add custom>"
            summary = "make sure to select it afterwards"
            setOnPreferenceClickListener { _ ->
                AdOverrideSettings.showCustomUnitIdDialog(context) {
                    category.removeAll()
                    addCustomOverrideOptions(category)
                }
                true
            }
            isPersistent = false
        }
        category.addPreference(customPref)

        // Custom ids are passed a null name, so their rows show the id as title and have no
        // summary.
        AdOverrideSettings.getCustomUnitIds()?.forEach { adUnitId ->
            addOverridePreference(category, null, adUnitId)
        }

        // The delete row is added only when RxUtils.isNotNullOrEmpty accepts the stored custom
        // ids.
        if (RxUtils.isNotNullOrEmpty(AdOverrideSettings.getCustomUnitIds())) {
            val clearCustom = Preference(category.context).apply {
                title = "<Delete all custom>"
                summary = "clears the custom overrides list"
                setOnPreferenceClickListener { _ ->
                    AdOverrideSettings.setCustomUnitIds(null)
                    category.removeAll()
                    addCustomOverrideOptions(category)
                    true
                }
                isPersistent = false
            }
            category.addPreference(clearCustom)
        }
    }

    /**
     * Adds a titled category with one option row per map entry, using the key as display name and
     * the value as ad unit id.
     */
    private fun addOverrideCategory(
        screen: PreferenceScreen,
        title: String,
        overrides: Map<String, String>
    ) {
        val category = PreferenceCategory(screen.context).apply {
            this.title = title
            isPersistent = false
        }
        // The category is added to the screen first, so it is attached before its own rows are
        // added.
        screen.addPreference(category)

        overrides.forEach { (overrideName, adUnitId) ->
            addOverridePreference(category, overrideName, adUnitId)
        }
    }

    /**
     * Creates one option row that starts checked when its id equals the current override; a
     * checked row becomes selectedPreference.
     */
    private fun addOverridePreference(
        category: PreferenceCategory,
        overrideName: String?,
        adUnitId: String
    ) {
        val context = category.context
        val overridePreference = RadioButtonPreference(context).apply {
            // Example: name "Banner" with id "X" shows title Banner and summary X, while a null
            // name shows title X and no summary.
            title = overrideName ?: adUnitId
            summary = adUnitId.takeIf { overrideName != null }
            isChecked = AdOverrideSettings.getGamUnitIdOverride() == adUnitId
            // If several rows carry the stored id, each one starts checked and the last one built
            // ends up as selectedPreference.
            if(isChecked) {
                selectedPreference = this
            }
            setOnPreferenceClickListener { _ ->
                if(selectedPreference != this) {
                    selectedPreference?.isChecked = false
                    selectedPreference = this
                }
                // The name is written before the id; for custom rows the name is null.
                AdOverrideSettings.setGamUnitIdOverrideName(overrideName)
                AdOverrideSettings.setGamUnitIdOverride(adUnitId)
                true
            }
            isPersistent = false
        }
        category.addPreference(overridePreference)
    }

    /**
     * Rebuilds the whole screen on each call, in this order: the un-set row, the custom overrides,
     * then the product and engineering overrides from ConfigManager.config.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        preferenceScreen = preferenceManager.createPreferenceScreen(context).apply {
            Preference(context).apply {
                title = "<Un-set override>"
                summary = "disables the override"
                setOnPreferenceClickListener { _ ->
                    selectedPreference?.isChecked = false
                    AdOverrideSettings.setGamUnitIdOverrideName(null)
                    AdOverrideSettings.setGamUnitIdOverride(null)
                    true
                }
                isPersistent = false
            }.let(this::addPreference)

            PreferenceCategory(context).apply {
                title = "Custom Overrides"
                isPersistent = false
            }.also { category ->
                addPreference(category)
                addCustomOverrideOptions(category)
            }
            addOverrideCategory(this, "Ad Product Overrides", ConfigManager.config.adProductOverrides)
            addOverrideCategory(this, "Ad Engineering Overrides", ConfigManager.config.adEngineeringOverrides)
        }
    }
}
