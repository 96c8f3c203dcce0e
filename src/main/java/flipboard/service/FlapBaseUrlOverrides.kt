/*
 * Keeps a Flap base URL override and a set of user-added custom URLs in global shared preferences.
 * baseUrl falls back to the production URL when no override is saved. showBaseUrlDialog lists a
 * "follow default" entry at index 0, then custom URLs, then the built-in URLs, and last an "add
 * custom" entry. Done saves the chosen entry and Reset clears both preferences. Picking the last
 * entry opens showCustomUrlDialog, which checks and stores a new URL and, however it is dismissed,
 * reopens the list so the new entry appears. onBaseUrlChanged runs only when baseUrl really
 * differs after a save.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import `in`.ParsedUrl
import app.startup.setUpperTitle
import res.LayoutIds
import res.StringIds
import res.ViewIds

object FlapBaseUrlOverrides {
    /**
     * This set key and the size key below are always written or removed together by
     * saveCustomOverrides.
     */
    private const val PREF_KEY_FLAP_BASE_URL_CUSTOM_OVERRIDES_SET =
        "pref_key_flap_base_url_custom_overrides_set"
    private const val PREF_KEY_FLAP_BASE_URL_CUSTOM_OVERRIDES_SET_SIZE =
        "pref_key_flap_base_url_custom_overrides_set_size"
    private const val PREF_KEY_FLAP_BASE_URL_OVERRIDE =
        "pref_key_flap_base_url_override"

    /**
     * The built-in choices, listed in this order after any custom URLs.
     */
    private val defaultBaseUrls = linkedSetOf(
        "https://fbprod.flipboard.com",
        "https://gumby.flipboard.com",
        "https://staging.flipboard.com",
    )
    /**
     * Read fresh from preferences on each access; null when no custom URL was ever saved or after
     * Reset.
     */
    private val customOverrides: MutableSet<String>?
        get() = SettingsPrefs.getGlobalSharedPrefs().getStringSet(
            PREF_KEY_FLAP_BASE_URL_CUSTOM_OVERRIDES_SET,
            null,
        )
    /**
     * Holds the full text of the chosen list entry; null means follow the default.
     */
    private val baseUrlOverride: String?
        get() = SettingsPrefs.getGlobalSharedPrefs().getString(
            PREF_KEY_FLAP_BASE_URL_OVERRIDE,
            null,
        )

    @JvmStatic
    val baseUrl: String
        get() = baseUrlOverride ?: "https://fbprod.flipboard.com"

    /**
     * With null both keys are removed; otherwise the set and its count go into a single edit.
     */
    private fun saveCustomOverrides(overrides: MutableSet<String>?) {
        SettingsPrefs.getGlobalSharedPrefs().edit {
            if (overrides == null) {
                remove(PREF_KEY_FLAP_BASE_URL_CUSTOM_OVERRIDES_SET)
                remove(PREF_KEY_FLAP_BASE_URL_CUSTOM_OVERRIDES_SET_SIZE)
            } else {
                putStringSet(PREF_KEY_FLAP_BASE_URL_CUSTOM_OVERRIDES_SET, overrides)
                putInt(PREF_KEY_FLAP_BASE_URL_CUSTOM_OVERRIDES_SET_SIZE, overrides.size)
            }
        }
    }

    /**
     * Removing the key rather than storing a value is what makes baseUrl fall back to the default.
     */
    private fun saveBaseUrlOverride(override: String?) {
        SettingsPrefs.getGlobalSharedPrefs().edit {
            if (override == null) {
                remove(PREF_KEY_FLAP_BASE_URL_OVERRIDE)
            } else {
                putString(PREF_KEY_FLAP_BASE_URL_OVERRIDE, override)
            }
        }
    }

    fun showBaseUrlDialog(
        context: Context,
        onBaseUrlChanged: () -> Unit,
    ) {
        // Determine items and selected index.
        val baseUrls = mutableSetOf<String>().apply {
            // mutableSetOf keeps insertion order and drops duplicates, so this label stays at
            // index 0 and the add entry stays at lastIndex.
            add("(Follow app default):\nhttps://fbprod.flipboard.com")
            customOverrides?.let { addAll(it) }
            addAll(defaultBaseUrls)
            add("(Add custom URL…)")
        }.toTypedArray()
        // If the saved override is no longer listed, indexOf gives -1 rather than null, so
        // selectedIndex is -1; pressing Done then hits getOrNull(-1), which is null and clears the
        // override.
        val indexOfCurrentBaseUrlOverride = baseUrlOverride?.let(baseUrls::indexOf)

        // Prompt user for which base URL to use.
        var selectedIndex = indexOfCurrentBaseUrlOverride ?: 0
        MaterialAlertDialogBuilder(context)
            .setUpperTitle("Override Flap base URL")
            .setSingleChoiceItems(baseUrls, selectedIndex) { dialog, which ->
                selectedIndex = which
                // The last entry is the add-custom item, so this dialog closes and the custom
                // dialog, on dismissal, builds a fresh list.
                if (which == baseUrls.lastIndex) {
                    dialog.dismiss()
                    showCustomUrlDialog(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(StringIds.done_button) { _, _ ->
                val preChangeBaseUrl = baseUrl
                saveBaseUrlOverride(
                    when (selectedIndex) {
                        // Index 0 is only a label, so it maps to removing the override instead of
                        // storing its text.
                        0 -> null // (Follow app default)
                        else -> baseUrls.getOrNull(selectedIndex)
                    }
                )
                if (preChangeBaseUrl != baseUrl) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(StringIds.cancel_button, null)
            .setNeutralButton("Reset") { _, _ ->
                saveCustomOverrides(null)
                // Custom URLs are cleared regardless, but the callback depends only on whether the
                // override changed.
                val preChangeBaseUrl = baseUrl
                saveBaseUrlOverride(null)
                if (preChangeBaseUrl != baseUrl) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }

    private fun showCustomUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // Prompt user for custom Flap base URL.
        val dialogView =
            View.inflate(context, LayoutIds.custom_url_dialog, null)
        val etCustomUrl = dialogView.findViewById<EditText>(ViewIds.custom_url_input)
        // Shows a URI-style keyboard.
        etCustomUrl.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        // Pre-fills scheme and domain suffix so the user types only the part between them.
        val defaultText = "https://.flipboard.com"
        etCustomUrl.setText(defaultText, TextView.BufferType.EDITABLE)
        // Place the cursor right after the scheme.
        etCustomUrl.setSelection(PREFIX_LENGTH)
        MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter custom Flap base URL")
            .setView(dialogView)
            .setPositiveButton(StringIds.ok_button) { _, _ ->
                val customBaseUrl = etCustomUrl.text.toString().trim()
                // On rejected input a toast appears and nothing is stored, yet the dismiss
                // listener still reopens the list.
                if (ParsedUrl.Parser.parse(customBaseUrl) == null) {
                    Toast.makeText(
                        context,
                        "Custom Flap base URL is invalid!",
                        Toast.LENGTH_LONG
                    )
                        .show()
                } else if (customBaseUrl !in defaultBaseUrls) {
                    // Built-in URLs are skipped since they are already listed, and a repeated
                    // custom URL is absorbed by the set.
                    val customOverrides = customOverrides ?: mutableSetOf()
                    customOverrides.add(customBaseUrl)
                    saveCustomOverrides(customOverrides)
                }
            }
            .setNegativeButton(StringIds.cancel_button, null)
            .setOnDismissListener { showBaseUrlDialog(context, onBaseUrlChanged) }
            .create()
            .apply {
                // Opens the soft keyboard with the dialog; focus is requested after show so the
                // field takes input at once.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
                etCustomUrl.requestFocus()
            }
    }

    private const val PREFIX_LENGTH = "https://".length
}
