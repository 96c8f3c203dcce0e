/*
 * Keeps debug overrides for the ad value, the order value and the Flint base URL in the global
 * shared preferences, and shows Material dialogs that edit them. Each setter removes its key when
 * given null, so getters then return null. The ad and order dialogs write only on a real change
 * before calling the caller's callback. The base URL list dialog hands off to a text dialog for
 * custom URLs, which reopens the list whenever it closes.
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
import dk.nullIfEmpty
import `in`.ParsedUrl
import app.startup.setUpperTitle
import res.LayoutIds
import res.StringIds
import res.ViewIds

object DebugOverrides {

    private const val defaultBaseUrl = "https://ad.flipboard.com"

    /**
     * Insertion-ordered, so the default URL lists before the beta one; a URL already in this set
     * is never saved as a custom entry.
     */
    private val allowedBaseUrls = linkedSetOf(
        defaultBaseUrl,
        "https://ad-beta.flipboard.com"
    )

    fun getAdOverride(): String? {
        return SettingsPrefs.getGlobalSharedPrefs().getString(AD_OVERRIDE_PREFS_KEY, null)
    }

    fun getOrderOverride(): String? {
        return SettingsPrefs.getGlobalSharedPrefs().getString(ORDER_OVERRIDE_PREFS_KEY, null)
    }

    /**
     * Null removes the key instead of storing a value; the order and base URL setters follow the
     * same rule.
     */
    fun setAdOverride(override: String?) {
        SettingsPrefs.getGlobalSharedPrefs().edit {
            if (override == null) {
                remove(AD_OVERRIDE_PREFS_KEY)
            } else {
                putString(AD_OVERRIDE_PREFS_KEY, override)
            }
        }
    }

    fun setOrderOverride(override: String?) {
        SettingsPrefs.getGlobalSharedPrefs().edit {
            if (override == null) {
                remove(ORDER_OVERRIDE_PREFS_KEY)
            } else {
                putString(ORDER_OVERRIDE_PREFS_KEY, override)
            }
        }
    }

    private fun getBaseUrlOverride(): String? {
        return SettingsPrefs.getGlobalSharedPrefs().getString(BASE_URL_OVERRIDE_PREFS_KEY, null)
    }

    private fun setBaseUrlOverride(override: String?) {
        SettingsPrefs.getGlobalSharedPrefs().edit {
            if (override == null) {
                remove(BASE_URL_OVERRIDE_PREFS_KEY)
            } else {
                putString(BASE_URL_OVERRIDE_PREFS_KEY, override)
            }
        }
    }

    @JvmStatic
    fun getBaseUrl(): String {
        return getBaseUrlOverride() ?: defaultBaseUrl
    }

    @JvmStatic
    fun getDefaultBaseUrl(): String {
        return defaultBaseUrl
    }

    private fun getCustomBaseUrlOverrides(): MutableSet<String>? {
        return SettingsPrefs.getGlobalSharedPrefs().getStringSet(BASE_URL_CUSTOM_OVERRIDES_PREFS_KEY, null)
    }

    /**
     * Null drops both the URL set and its stored size together; otherwise both are written from
     * the same set.
     */
    private fun setCustomBaseUrlOverrides(overrides: Set<String>?) {
        SettingsPrefs.getGlobalSharedPrefs().edit {
            if (overrides == null) {
                remove(BASE_URL_CUSTOM_OVERRIDES_PREFS_KEY)
                remove(BASE_URL_CUSTOM_OVERRIDES_SETT_SIZE_PREFS_KEY)
            } else {
                putStringSet(BASE_URL_CUSTOM_OVERRIDES_PREFS_KEY, overrides)
                putInt(BASE_URL_CUSTOM_OVERRIDES_SETT_SIZE_PREFS_KEY, overrides.size)
            }
        }
    }

    fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
        val layout = View.inflate(context, LayoutIds.text_input_dialog, null)

        val text = layout.findViewById<EditText>(ViewIds.text_input)

        text.setText(getAdOverride())
        text.selectAll()

        val dialog = MaterialAlertDialogBuilder(context).setUpperTitle("Enter ad override")
            .setView(layout)
            .setPositiveButton(StringIds.save_button) { _, _ ->
                val override = text.text.toString().trim().nullIfEmpty()
                // The trimmed input is compared with the stored value, so saving an unchanged
                // value neither writes nor calls back.
                if (getAdOverride() != override) {
                    setAdOverride(override)
                    onAdOverrideChanged()
                }
            }
            .setNegativeButton(StringIds.cancel_button, null)
            .setNeutralButton(StringIds.clear_button) { _, _ ->
                setAdOverride(null)
                // Clear always calls back, even when nothing was stored.
                onAdOverrideChanged()
            }
            .create()

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()

        text.requestFocus()
    }

    fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
        val layout = View.inflate(context, LayoutIds.text_input_dialog, null)

        val text = layout.findViewById<EditText>(ViewIds.text_input)

        // Requests a numeric keyboard for the order value.
        text.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        text.setText(getOrderOverride())
        text.selectAll()

        val dialog = MaterialAlertDialogBuilder(context).setUpperTitle("Enter order override")
            .setView(layout)
            .setPositiveButton(StringIds.save_button) { _, _ ->
                val override = text.text.toString().trim().nullIfEmpty()
                if (getOrderOverride() != override) {
                    setOrderOverride(override)
                    onOrderOverrideChanged()
                }
            }
            .setNegativeButton(StringIds.cancel_button, null)
            .setNeutralButton(StringIds.clear_button) { _, _ ->
                setOrderOverride(null)
                onOrderOverrideChanged()
            }
            .create()

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()

        text.requestFocus()
    }

    fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // List order: index 0 is the follow-default label, then saved custom URLs, then
        // allowedBaseUrls, then the add-custom entry last; the linked set drops repeats, keeping
        // the first position. With no custom URLs it holds 4 items, lastIndex is 3, and the
        // default URL shows twice, as the label at 0 and as itself at 1.
        val baseUrls = linkedSetOf<String>().apply {
            val defaultBaseUrl = "(Follow app default):\n${getDefaultBaseUrl()}"
            add(defaultBaseUrl)
            getCustomBaseUrlOverrides()?.let { addAll(it) }
            addAll(allowedBaseUrls)
            add("(Add custom URL…)")
        }.toTypedArray()

        val override = getBaseUrlOverride()
        // An override not found in the list gives -1, which leaves no item checked; Apply then
        // reads getOrNull(-1), which is null, and clears the override.
        var index = if (override != null) { baseUrls.indexOf(override) } else { 0 }

        MaterialAlertDialogBuilder(context).setUpperTitle("Override Flint base URL")
            .setSingleChoiceItems(baseUrls, index) { dialogInterface, s ->
                index = s
                // Choosing the last, add-custom item closes this dialog before Apply can run and
                // opens the text dialog instead.
                if (s == baseUrls.lastIndex) {
                    dialogInterface.dismiss()
                    showCustomBaseUrlDialog(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(StringIds.apply_button) { dialog, _ ->
                val oldBaseUrl = getBaseUrl()
                // Index 0 stores null, so getBaseUrl falls back to the default; any other index
                // stores that entry's text.
                setBaseUrlOverride(if (index == 0) { null } else { baseUrls.getOrNull(index) })
                if (oldBaseUrl != getBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(StringIds.cancel_button, null)
            .setNeutralButton("Reset") { _, _ ->
                setCustomBaseUrlOverrides(null)
                // Reset empties the custom list before clearing the override, and calls back only
                // if the effective URL changed.
                val oldBaseUrl = getBaseUrl()
                setBaseUrlOverride(null)
                if (oldBaseUrl != getBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }

    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val layout = View.inflate(context, LayoutIds.text_input_dialog, null)

        val text = layout.findViewById<EditText>(ViewIds.text_input)
        text.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        text.setText("https://" + ".flipboard.com", TextView.BufferType.EDITABLE)
        text.setSelection(prefixLength)

        val dialog = MaterialAlertDialogBuilder(context).setUpperTitle("Enter custom Flint base URL")
            .setView(layout)
            .setPositiveButton(StringIds.add_button) { _, _ ->
                val baseUrl = text.text.toString().trim()
                // A null from ParsedUrl.parse counts as invalid; only a toast is shown and nothing
                // is saved.
                if (ParsedUrl.parse(baseUrl) == null) {
                    Toast.makeText(context, "Custom Flint base URL is invalid!", Toast.LENGTH_LONG).show()
                } else if (!allowedBaseUrls.contains(baseUrl)) {
                    // The new URL joins the saved set but is not selected; it appears once the
                    // list dialog reopens.
                    val overrides = getCustomBaseUrlOverrides() ?: mutableSetOf()
                    overrides.add(baseUrl)
                    setCustomBaseUrlOverrides(overrides)
                }
            }
            .setNegativeButton(StringIds.cancel_button, null)
            .setOnDismissListener {
                // Runs whenever this dialog closes, by either button or otherwise, so the list
                // dialog always comes back with any new entry.
                showBaseUrlDialog(context, onBaseUrlChanged)
            }
            .create()

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()

        text.requestFocus()
    }

    /**
     * Must equal the length of the scheme prefilled in showCustomBaseUrlDialog, or the cursor
     * lands in the wrong place.
     */
    const val prefixLength = 8 // "https://".length

    private const val AD_OVERRIDE_PREFS_KEY = "ad_override"
    private const val ORDER_OVERRIDE_PREFS_KEY = "order_override"
    private const val BASE_URL_OVERRIDE_PREFS_KEY = "pref_key_flint_base_url_override"
    private const val BASE_URL_CUSTOM_OVERRIDES_PREFS_KEY = "pref_key_flint_base_url_custom_overrides_set"
    private const val BASE_URL_CUSTOM_OVERRIDES_SETT_SIZE_PREFS_KEY = "pref_key_flint_base_url_custom_overrides_set_size"
}
