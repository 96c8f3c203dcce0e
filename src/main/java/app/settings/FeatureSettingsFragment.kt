/*
 * Builds a screen of feature toggles plus a legacy section, and exposes companion readers that let
 * other code query each stored value without the fragment. Each toggle writes a boolean under a
 * private key constant that a matching reader looks up with false as its default. The feed-variant
 * dropdown stores an EvsafenFlow name that getCustomFeedVariant passes to EvsafenFlow.resolve.
 * onCreatePreferences adds the main checkboxes, attaches the screen, then appends the legacy
 * category, so the legacy items come last.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.DropDownPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.flipboard.evsafen.EvsafenFlow
import flipboard.service.SettingsPrefs

/**
 * Preference fragment for feature settings, with methods for checking their values.
 */
class FeatureSettingsFragment : PreferenceFragmentCompat() {
    /**
     * The key constants here are shared by the readers and the preferences built below, so a key
     * must change on both sides together.
     */
    companion object FeaturePrefs {
        private const val LEGACY_FLIP_UI = "pref_key_use_legacy_flip_ui"

        /**
         * Reads the key written by the "Always allow rotation" checkbox; false until the user
         * ticks it.
         */
        fun isAlwaysAllowRotation() =
            SettingsPrefs.getGlobalSharedPrefs().getBoolean(AUTO_ROTATE, false)

        fun isNglSnapScrolling() =
            SettingsPrefs.getGlobalSharedPrefs().getBoolean(ENABLE_NGL_SNAP_SCROLLING, false)

        /**
         * A null or missing value becomes an empty string first, so EvsafenFlow.resolve always
         * receives a non-null name.
         */
        fun getCustomFeedVariant() =
            SettingsPrefs.getGlobalSharedPrefs().getString(CUSTOM_FEED_VARIANT, "")
                .let { variant ->
                    EvsafenFlow.resolve(variant.orEmpty())
                }

        /**
         * Reads the key written by the "Use legacy Create Magazine UI" checkbox.
         */
        fun useLegacyGalleNexUi() =
            SettingsPrefs.getGlobalSharedPrefs().getBoolean(LEGACY_CREATE_MAGAZINE_UI, false)

        fun useLegacyCommentsSheet() =
            SettingsPrefs.getGlobalSharedPrefs().getBoolean(LEGACY_COMMENTS_SHEET, false)

        fun isDetailViewHideOnScroll() =
            SettingsPrefs.getGlobalSharedPrefs().getBoolean(ENABLE_DETAIL_VIEW_HIDE_ON_SCROLL, false)

        fun isVenetiaInfoSheetEnabled() =
            SettingsPrefs.getGlobalSharedPrefs().getBoolean(ENABLE_VENETIA_MAGAZINE_INFO_SHEET, false)

        fun isVenetiaSubscriptionsEnabled() =
            SettingsPrefs.getGlobalSharedPrefs().getBoolean(ENABLE_VENETIA_MAGAZINE_SUBSCRIPTIONS, false)

        fun isMagazinePagesEnabled() =
            SettingsPrefs.getGlobalSharedPrefs().getBoolean("pref_key_enable_magazine_pages", false)

        /**
         * Default for the legacy Flip UI checkbox and for isLegacyFlipUi, so the unset state
         * matches on screen and in code.
         */
        private const val LEGACY_FLIP_UI_DEFAULT = false
        private const val AUTO_ROTATE = "pref_key_always_allow_rotation"
        private const val ENABLE_NGL_SNAP_SCROLLING = "pref_key_enable_ngl_snap_scrolling"
        private const val CUSTOM_FEED_VARIANT = "pref_key_custom_feed_variant"
        private const val LEGACY_CREATE_MAGAZINE_UI = "pref_key_use_legacy_create_magazine_ui"
        private const val LEGACY_COMMENTS_SHEET = "pref_key_use_legacy_comments_sheet"
        private const val ENABLE_DETAIL_VIEW_HIDE_ON_SCROLL = "pref_key_enable_detail_view_hide_on_scroll"
        private const val ENABLE_VENETIA_MAGAZINE_INFO_SHEET = "pref_key_enable_venetia_magazine_info_sheet"
        private const val ENABLE_VENETIA_MAGAZINE_SUBSCRIPTIONS = "pref_key_enable_venetia_magazine_subscriptions"

        /**
         * Whether or not the legacy Flip UI should be used.
         */
        @JvmStatic
        val isLegacyFlipUi: Boolean
            get() = SettingsPrefs.getGlobalSharedPrefs().getBoolean(LEGACY_FLIP_UI, LEGACY_FLIP_UI_DEFAULT)
    }

    /**
     * The category is added to the screen before any control is placed in it, so each child joins
     * a group that already belongs to the screen's preference manager.
     */
    private fun addLegacyFeatures(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.title = "Legacy features"
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        val flipUiCheckBox = CheckBoxPreference(context)
        flipUiCheckBox.key = LEGACY_FLIP_UI
        flipUiCheckBox.title = "Use legacy Flip UI"
        flipUiCheckBox.setDefaultValue(LEGACY_FLIP_UI_DEFAULT)
        flipUiCheckBox.isIconSpaceReserved = false
        category.addPreference(flipUiCheckBox)

        val magazineCheckBox = CheckBoxPreference(context)
        magazineCheckBox.key = LEGACY_CREATE_MAGAZINE_UI
        magazineCheckBox.title = "Use legacy Create Magazine UI"
        magazineCheckBox.setDefaultValue(LEGACY_FLIP_UI_DEFAULT)
        magazineCheckBox.isIconSpaceReserved = false
        category.addPreference(magazineCheckBox)

        // Entries and values are both enum names, so the stored string is a EvsafenFlow name.
        val variantEntries = EvsafenFlow.values().map { it.name }.toTypedArray()
        val variantDropdown = DropDownPreference(context)
        variantDropdown.key = CUSTOM_FEED_VARIANT
        // Set once from the resolved stored value, so on opening it shows the resolved variant
        // name rather than the raw stored text.
        variantDropdown.title = "Custom Feed variant: ${getCustomFeedVariant().name}"
        variantDropdown.entries = variantEntries
        variantDropdown.entryValues = variantEntries
        // Used when nothing is saved yet; the dropdown marks a row as selected only when this text
        // equals one of the entry names.
        variantDropdown.setDefaultValue("LEGACY_EVSAFEN_FLOW")
        // Runs before the new value is saved, so the title uses newValue directly; returning true
        // lets the selection persist.
        variantDropdown.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            // Show the newly selected variant in the title.
            variantDropdown.title = "Custom Feed variant: $newValue"
            true
        }
        variantDropdown.isIconSpaceReserved = false
        category.addPreference(variantDropdown)

        val commentsSheetCheckBox = CheckBoxPreference(context)
        commentsSheetCheckBox.key = LEGACY_COMMENTS_SHEET
        commentsSheetCheckBox.title = "Use legacy Comments Sheet"
        commentsSheetCheckBox.setDefaultValue(LEGACY_FLIP_UI_DEFAULT)
        commentsSheetCheckBox.isIconSpaceReserved = false
        category.addPreference(commentsSheetCheckBox)
    }

    /**
     * Only shows a message; value is the pending checked state, and anything other than Boolean
     * true reads as disabled. Returning true lets the checkbox store the change.
     */
    private fun onSnapScrollingChanged(context: Context, preference: Preference, value: Any?): Boolean {
        DebugToaster.show(context, "NGL snap-scrolling ${if (value == true) "enabled" else "disabled"}")
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, key: String?) {
        // Set before the screen is created so every keyed preference here persists into this named
        // file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val autoRotateCheckBox = CheckBoxPreference(context)
        autoRotateCheckBox.key = AUTO_ROTATE
        autoRotateCheckBox.title = "Always allow rotation"
        autoRotateCheckBox.setDefaultValue(false)
        autoRotateCheckBox.isIconSpaceReserved = false
        screen.addPreference(autoRotateCheckBox)

        val snapScrollCheckBox = CheckBoxPreference(context)
        snapScrollCheckBox.key = ENABLE_NGL_SNAP_SCROLLING
        snapScrollCheckBox.title = "Enable NGL snap-scrolling"
        snapScrollCheckBox.setDefaultValue(false)
        // Fires on each toggle with the pending Boolean before it is written.
        snapScrollCheckBox.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, value ->
            onSnapScrollingChanged(context, preference, value)
        }
        snapScrollCheckBox.isIconSpaceReserved = false
        screen.addPreference(snapScrollCheckBox)

        val detailViewHideOnScrollCheckBox = CheckBoxPreference(context)
        detailViewHideOnScrollCheckBox.key = ENABLE_DETAIL_VIEW_HIDE_ON_SCROLL
        detailViewHideOnScrollCheckBox.title = "Enable Detail View's hide bars on scroll"
        detailViewHideOnScrollCheckBox.setDefaultValue(false)
        detailViewHideOnScrollCheckBox.isIconSpaceReserved = false
        screen.addPreference(detailViewHideOnScrollCheckBox)

        val infoSheetCheckBox = CheckBoxPreference(context)
        infoSheetCheckBox.key = ENABLE_VENETIA_MAGAZINE_INFO_SHEET
        infoSheetCheckBox.title = "Enable Venetia Magazine Info Sheet"
        infoSheetCheckBox.setDefaultValue(false)
        infoSheetCheckBox.isIconSpaceReserved = false
        screen.addPreference(infoSheetCheckBox)

        val subscriptionsCheckBox = CheckBoxPreference(context)
        subscriptionsCheckBox.key = ENABLE_VENETIA_MAGAZINE_SUBSCRIPTIONS
        subscriptionsCheckBox.title = "Enable Venetia Magazine Subscriptions"
        subscriptionsCheckBox.setDefaultValue(false)
        subscriptionsCheckBox.isIconSpaceReserved = false
        screen.addPreference(subscriptionsCheckBox)

        // The screen is attached before the legacy section is appended; preferences keep the order
        // they are added in, so the legacy category shows below the main toggles.
        preferenceScreen = screen

        addLegacyFeatures(context, screen)
    }
}
