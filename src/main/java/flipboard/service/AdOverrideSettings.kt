/*
 * Reads and writes developer ad overrides in the global SharedPreferences from SettingsPrefs: an
 * FLCPM value, a pre-roll override, a GAM unit ID with its name, and a set of custom GAM unit IDs.
 * Each setter removes its key when given null and stores the value otherwise, all inside one edit
 * block. The dialog methods inflate a shared layout and prefill its single EditText. On a button
 * press they pass the text to a private save, clear or add helper. That helper writes through the
 * matching setter and then runs the caller's callback so the caller can refresh what it shows.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import core.R
import app.startup.setUpperTitle
import dk.nullIfEmpty
import dk.takeIfNotEmpty

/** Developer settings for overriding ad configuration. **/
object AdOverrideSettings {

    /**
     * Returns null when no FLCPM override has been stored or after it has been cleared.
     */
    fun getFlcpmOverride(): String? {
        return SettingsPrefs.getGlobalSharedPrefs().getString(SettingsPrefs.Keys.PREF_KEY_FLCPM_OVERRIDE, null)
    }

    /**
     * Stores the FLCPM override. Pass null to clear.
     */
    fun setFlcpmOverride(flcpmUSD: String?) {
        // The core-ktx edit builds one editor and applies it, so the in-memory value that
        // getFlcpmOverride reads changes at once while the disk write happens later.
        SettingsPrefs.getGlobalSharedPrefs().edit {
            if (flcpmUSD == null) {
                remove(SettingsPrefs.Keys.PREF_KEY_FLCPM_OVERRIDE)
            } else {
                putString(SettingsPrefs.Keys.PREF_KEY_FLCPM_OVERRIDE, flcpmUSD)
            }
        }
    }

    fun getPrerollAdOverride(): String? {
        return SettingsPrefs.getGlobalSharedPrefs().getString(SettingsPrefs.Keys.PREF_KEY_PREROLL_AD_UNIT_ID_OVERRIDE, null)
    }

    /**
     * Stores the pre-roll ad override. Pass null to clear.
     */
    fun setPrerollAdOverride(prerollAdOverrideJson: String?) {
        SettingsPrefs.getGlobalSharedPrefs().edit {
            if (prerollAdOverrideJson == null) {
                remove(SettingsPrefs.Keys.PREF_KEY_PREROLL_AD_UNIT_ID_OVERRIDE)
            } else {
                putString(SettingsPrefs.Keys.PREF_KEY_PREROLL_AD_UNIT_ID_OVERRIDE, prerollAdOverrideJson)
            }
        }
    }

    /**
     * The set comes straight from SharedPreferences and is null when nothing is stored;
     * addCustomUnitId adds to the returned set and then writes it back through setCustomUnitIds.
     */
    fun getCustomUnitIds(): MutableSet<String>? {
        return SettingsPrefs.getGlobalSharedPrefs().getStringSet(SettingsPrefs.Keys.PREF_KEY_GAM_UNIT_ID_CUSTOM_OVERRIDES_SET, null)
    }

    fun getGamUnitIdOverride(): String? {
        return SettingsPrefs.getGlobalSharedPrefs().getString(SettingsPrefs.Keys.PREF_KEY_GAM_UNIT_ID_OVERRIDE, null)
    }

    fun getGamUnitIdOverrideName(): String? {
        return SettingsPrefs.getGlobalSharedPrefs().getString(SettingsPrefs.Keys.PREF_KEY_GAM_UNIT_ID_OVERRIDE_NAME, null)
    }

    /**
     * Overrides the GAM unit ID. Pass null to clear the override.
     */
    fun setGamUnitIdOverride(unitId: String?) {
        SettingsPrefs.getGlobalSharedPrefs().edit {
            if (unitId == null) {
                remove(SettingsPrefs.Keys.PREF_KEY_GAM_UNIT_ID_OVERRIDE)
            } else {
                putString(SettingsPrefs.Keys.PREF_KEY_GAM_UNIT_ID_OVERRIDE, unitId)
            }
        }
    }

    fun setGamUnitIdOverrideName(unitName: String?) {
        SettingsPrefs.getGlobalSharedPrefs().edit {
            if (unitName == null) {
                remove(SettingsPrefs.Keys.PREF_KEY_GAM_UNIT_ID_OVERRIDE_NAME)
            } else {
                putString(SettingsPrefs.Keys.PREF_KEY_GAM_UNIT_ID_OVERRIDE_NAME, unitName)
            }
        }
    }

    /**
     * Stores the set of custom GAM unit IDs together with its size. Pass null to clear.
     */
    fun setCustomUnitIds(unitId: Set<String>?) {
        SettingsPrefs.getGlobalSharedPrefs().edit {
            if (unitId == null) {
                remove(SettingsPrefs.Keys.PREF_KEY_GAM_UNIT_ID_CUSTOM_OVERRIDES_SET)
                remove(SettingsPrefs.Keys.PREF_KEY_GAM_UNIT_ID_CUSTOM_OVERRIDES_SET_SIZE)
            } else {
                // The set and its size are written together in one edit, and the null branch
                // removes both keys, so the two keys are set or cleared together.
                putStringSet(SettingsPrefs.Keys.PREF_KEY_GAM_UNIT_ID_CUSTOM_OVERRIDES_SET, unitId)
                putInt(SettingsPrefs.Keys.PREF_KEY_GAM_UNIT_ID_CUSTOM_OVERRIDES_SET_SIZE, unitId.size)
            }
        }
    }

    fun getGamOverrideSummary(): String {
        // The name comes first, then the ID, joined by a newline; for example, name "Test" and ID
        // "/123/top" give "Test\n/123/top". When neither key is stored, the list is empty and "(No
        // override)" is returned.
        return listOfNotNull(getGamUnitIdOverrideName(), getGamUnitIdOverride()).takeIfNotEmpty()?.joinToString("\n") ?: "(No override)"
    }

    /**
     * Shows a dialog for adding a custom GAM unit ID.
     */
    fun showCustomUnitIdDialog(context: Context, onCustomUnitIdAdded: () -> Unit) {
        val view = View.inflate(context, R.layout.override_flcpm_dialog, null)
        val input = view.findViewById<EditText>(R.id.edit_text)
        // Prefills the network prefix and moves the cursor after it, so the user only types the
        // rest of the path.
        input.setText("/YOUR_GAM_NETWORK_CODE/", TextView.BufferType.EDITABLE)
        input.setSelection(input.text.length)
        val dialog = (MaterialAlertDialogBuilder(context))
            .setUpperTitle("Enter custom GAM unit ID")
            .setView(view)
            .setPositiveButton(R.string.s_ok) { _, _ -> addCustomUnitId(input, onCustomUnitIdAdded) }
            .setNegativeButton(R.string.s_cancel, null).create()
        // The soft input mode is set before show so the keyboard opens with the dialog;
        // requestFocus after show puts the cursor in the field.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }
    private fun addCustomUnitId(text: EditText, onCustomUnitIdAdded: () -> Unit) {
        // Trims the text and strips every inner space, so " /1/ab c " becomes "/1/abc".
        val textClean = text.text.toString().trim().replace(" ", "")

        val unitIds = getCustomUnitIds() ?: mutableSetOf()
        // When the ID is already in the set, nothing is written and the callback is not run.
        if (!unitIds.contains(textClean)) {
            unitIds.add(textClean)
            setCustomUnitIds(unitIds)
            onCustomUnitIdAdded()
        }
    }

    /**
     * Shows dialog with override options for FLCPM.
     */
    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.override_flcpm_dialog, null)
        val input = view.findViewById<EditText>(R.id.edit_text)
        // A raw input type shows a numeric keyboard but leaves the field's key handling unchanged.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        // Prefills the stored override, or an empty field when there is none, and selects it all
        // so that typing replaces it.
        input.setText(getFlcpmOverride())
        input.selectAll()
        val dialog = (MaterialAlertDialogBuilder(context))
            .setUpperTitle("Enter FLCPM override")
            .setView(view)
            .setPositiveButton(R.string.s_save) { _, _ -> saveFlcpmOverride(input, onFlcpmOverrideChanged) }
            .setNegativeButton(R.string.s_cancel, null)
            .setNeutralButton(R.string.s_clear) { _, _ -> clearFlcpmOverride(onFlcpmOverrideChanged) }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    private fun saveFlcpmOverride(text: EditText, onFlcpmOverrideChanged: () -> Unit) {
        // The trimmed text goes through nullIfEmpty before it is compared with the stored value,
        // so the comparison and the write use the same value.
        val flcpmOverride = text.text.toString().trim().nullIfEmpty()

        // The value is written and the callback runs only when the new value differs from the
        // stored one; saving an unchanged value does nothing.
        if (getFlcpmOverride() != flcpmOverride) {
            setFlcpmOverride(flcpmOverride)
            onFlcpmOverrideChanged()
        }
    }

    /**
     * Clearing always runs the callback, even when no override was stored.
     */
    private fun clearFlcpmOverride(onFlcpmOverrideChanged: () -> Unit) {
        setFlcpmOverride(null)
        onFlcpmOverrideChanged()
    }

    /**
     * Follows the same flow as showFlcpmOverrideDialog and reuses its layout, but sets no numeric
     * input type, so any text can be entered.
     */
    fun showPrerollAdOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.override_flcpm_dialog, null)
        val input = view.findViewById<EditText>(R.id.edit_text)
        input.setText(getPrerollAdOverride())
        input.selectAll()
        val dialog = (MaterialAlertDialogBuilder(context))
            .setUpperTitle("Enter pre-roll ad override")
            .setView(view)
            .setPositiveButton(R.string.s_save) { _, _ -> savePrerollAdOverride(input, onPrerollAdOverrideChanged) }
            .setNegativeButton(R.string.s_cancel, null)
            .setNeutralButton(R.string.s_clear) { _, _ -> clearPrerollAdOverride(onPrerollAdOverrideChanged) }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    private fun savePrerollAdOverride(text: EditText, onPrerollAdOverrideChanged: () -> Unit) {
        val prerollAdOverride = text.text.toString().trim().nullIfEmpty()

        if (getPrerollAdOverride() != prerollAdOverride) {
            setPrerollAdOverride(prerollAdOverride)
            onPrerollAdOverrideChanged()
        }
    }

    private fun clearPrerollAdOverride(onPrerollAdOverrideChanged: () -> Unit) {
        setPrerollAdOverride(null)
        onPrerollAdOverrideChanged()
    }
}
