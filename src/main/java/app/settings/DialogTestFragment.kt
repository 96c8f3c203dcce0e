/*
 * Builds a debug screen whose entries open sample dialogs so they can be checked by eye. The first
 * entry opens an edit-text dialog. Its positive button dismisses the dialog only when the input
 * validates; otherwise it shakes the field. All other entries are generated: onCreatePreferences
 * calls addDialogSamples five times, once per pairing of choice style with plain builder or dialog
 * fragment. Each call adds nine categories of title and message pairings, and each category adds
 * seven button layouts. That gives 45 categories and 315 entries, all of which end in
 * showChoiceDialog.
 */
package app.settings

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.startup.setUpperTitle
import dialogs.AlertDialogFragment
import dialogs.DialogConfig
import dialogs.DialogListenerAdapter
import flipboard.activities.FlipboardActivity
import res.StringIds
import util.RxUtils
import dk.StringUtils
import validation.TextValidator

/**
 * The validator classes and the dialog listener are nested here. They are used only by the
 * edit-text sample.
 */
class DialogTestFragment : PreferenceFragmentCompat() {
    // Accepts only text of at most 140 characters
    class MaxLengthFilter : TextValidator("") {
        /**
         * forceInvalid fails the text whatever its length; otherwise 140 characters pass and 141
         * fail.
         */
        override fun isValid(text: CharSequence, forceInvalid: Boolean): Boolean =
            !forceInvalid && text.length <= 140
    }

    /**
     * The starting text "This is a test" has 14 characters, well under the 140 limit, so the
     * dialog opens with valid input.
     */
    private fun showEditDialog(activity: FlipboardActivity) {
        val dialogConfig =  DialogConfig().apply {
            setInputType(663552)
            setMaxLength(140)
            setCounterEnabled(true)
            setInputText("This is a test")
            // The filter is added to the config's own validator list, so it travels with the
            // config to the dialog.
            validators.add(MaxLengthFilter())
        }
        showEditTextDialog(dialogConfig, activity)
    }

    /**
     * The listener holds the config because inputView can only be read from it after the dialog is
     * shown. Auto-dismiss is turned off in showEditTextDialog, so this listener closes the dialog
     * itself.
     */
    class EditDialogListener(
        val dialogConfig: DialogConfig,
    ) : DialogListenerAdapter() {

        override fun onPositive(dialog: DialogFragment) {
            // If no input view exists, a positive press does nothing and the dialog stays open.
            dialogConfig.inputView?.let { input ->
                if (input.validate()) {
                    dialog.dismiss()
                } else {
                    // On invalid input the dialog stays open and only the error animation plays on
                    // the field.
                    StringUtils.createErrorAnimation(input).start()
                }
            }
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }

        override fun onDismiss(dialog: DialogFragment) {
            // The keyboard is hidden through the dialog's view. When that view is null, this step
            // is skipped.
            dialog.view?.let { RxUtils.hideSoftKeyboard(it) }
        }
    }
    /**
     * The listener is built around the same config object that is shown, so it sees the inputView
     * that the dialog creates.
     */
    private fun showEditTextDialog(dialogConfig: DialogConfig, activity: FlipboardActivity) {
        dialogConfig.setTitle("This is a test")
        dialogConfig.setAutoDismiss(false)
        dialogConfig.setPositiveTextRes(StringIds.positiveButtonText)
        dialogConfig.setNegativeTextRes(StringIds.negativeButtonText)
        // This listener does its own dismissing in onPositive and onNegative.
        dialogConfig.setListener(EditDialogListener(dialogConfig))
        dialogConfig.showIn(activity, "edit_dialog")
    }

    /**
     * This adds nine categories, one per pairing of three title states (short, long, none) with
     * three message states. The long message is the 21-character "This message is long " repeated
     * 15 times, which makes 315 characters.
     */
    private fun addDialogSamples(
        context: Context,
        screen: PreferenceScreen,
        categoryTitle: String,
        singleChoices: Array<String>?,
        multiChoices: Array<String>?,
        useFragment: Boolean,
    ) {
        addDialogCategory(context, screen, "Dialog with short title and no message: $categoryTitle", useFragment, "This title is short", null, singleChoices, multiChoices)
        addDialogCategory(context, screen, "Dialog with short title and short message: $categoryTitle", useFragment, "This title is short", "This message is short", singleChoices, multiChoices)
        addDialogCategory(context, screen, "Dialog with short title and long message: $categoryTitle", useFragment, "This title is short", "This message is long ".repeat(15), singleChoices, multiChoices)
        addDialogCategory(context, screen, "Dialog with no title and short message: $categoryTitle", useFragment, null, "This message is short", singleChoices, multiChoices)
        addDialogCategory(context, screen, "Dialog with no title and long message: $categoryTitle", useFragment, null, "This message is long ".repeat(15), singleChoices, multiChoices)
        addDialogCategory(context, screen, "Dialog with no title and no message: $categoryTitle", useFragment, null, null, singleChoices, multiChoices)
        addDialogCategory(context, screen, "Dialog with long title and short message: $categoryTitle", useFragment, "This title is long, it's for sure longer than the short title. Including this count", "This message is short", singleChoices, multiChoices)
        addDialogCategory(context, screen, "Dialog with long title and long message: $categoryTitle", useFragment, "This title is long, it's for sure longer than the short title. Including this count", "This message is long ".repeat(15), singleChoices, multiChoices)
        addDialogCategory(context, screen, "Dialog with long title and no message: $categoryTitle", useFragment, "This title is long, it's for sure longer than the short title. Including this count", null, singleChoices, multiChoices)
    }

    /**
     * This adds one category with seven entries, one for each non-empty set drawn from the
     * positive, negative and neutral buttons (2^3 − 1 = 7). Each run block keeps its own pref
     * local. The click lambdas capture the arguments, and the dialog is built only when an entry
     * is clicked.
     */
    private fun addDialogCategory(
        context: Context,
        screen: PreferenceScreen,
        categoryTitle: String,
        useFragment: Boolean,
        title: String?,
        message: String?,
        singleChoices: Array<String>?,
        multiChoices: Array<String>?,
    ) {
        val category = PreferenceCategory(context)
        category.setTitle(categoryTitle)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        run {
            val pref = Preference(context)
            pref.setTitle("Dialog with positive button")
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useFragment, title, message, "Positive", null, null, singleChoices, multiChoices)
                true
            }
            pref.setIconSpaceReserved(false)
            category.addPreference(pref)
        }

        run {
            val pref = Preference(context)
            pref.setTitle("Dialog with negative button")
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useFragment, title, message, null, "Negative", null, singleChoices, multiChoices)
                true
            }
            pref.setIconSpaceReserved(false)
            category.addPreference(pref)
        }

        run {
            val pref = Preference(context)
            pref.setTitle("Dialog with Neutral button")
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useFragment, title, message, null, null, "Neutral", singleChoices, multiChoices)
                true
            }
            pref.setIconSpaceReserved(false)
            category.addPreference(pref)
        }

        run {
            val pref = Preference(context)
            pref.setTitle("Dialog with positive and negative")
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useFragment, title, message, "Positive", "Negative", null, singleChoices, multiChoices)
                true
            }
            pref.setIconSpaceReserved(false)
            category.addPreference(pref)
        }

        run {
            val pref = Preference(context)
            pref.setTitle("Dialog with positive and neutral")
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useFragment, title, message, "Positive", null, "Neutral", singleChoices, multiChoices)
                true
            }
            pref.setIconSpaceReserved(false)
            category.addPreference(pref)
        }

        run {
            val pref = Preference(context)
            pref.setTitle("Dialog with Negative and neutral")
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useFragment, title, message, null, "Negative", "Neutral", singleChoices, multiChoices)
                true
            }
            pref.setIconSpaceReserved(false)
            category.addPreference(pref)
        }

        run {
            val pref = Preference(context)
            pref.setTitle("Dialog with three buttons")
            pref.setOnPreferenceClickListener {
                showChoiceDialog(context, useFragment, title, message, "Positive", "Negative", "Neutral", singleChoices, multiChoices)
                true
            }
            pref.setIconSpaceReserved(false)
            category.addPreference(pref)
        }
    }

    /**
     * A null argument leaves that part of the dialog out. So a call with all three button texts
     * null shows a dialog without buttons.
     */
    private fun showChoiceDialog(
        context: Context,
        useFragment: Boolean,
        title: String?,
        message: String?,
        positiveText: String?,
        negativeText: String?,
        neutralText: String?,
        singleChoices: Array<String>?,
        multiChoices: Array<String>?,
    ) {
        if (useFragment) {
            val dialogFragment = AlertDialogFragment()

            if (title != null) dialogFragment.setTitle(title)
            if (message != null) dialogFragment.setMessage(message)
            if (positiveText != null) dialogFragment.setPositiveText(positiveText)
            if (negativeText != null) dialogFragment.setNegativeText(negativeText)
            if (neutralText != null) dialogFragment.setNeutralText(neutralText)
            // Index 0 starts the first choice selected, here "one".
            if (singleChoices != null) dialogFragment.setItems(singleChoices, 0)

            // The dialog is shown through parentFragmentManager with no tag.
            dialogFragment.show(parentFragmentManager, null)
        } else {
            val builder = MaterialAlertDialogBuilder(context)

            if (title != null) builder.setUpperTitle(title)
            if (message != null) builder.setMessage(message)
            // A null listener still closes the AlertDialog when the button is pressed.
            if (positiveText != null) builder.setPositiveButton(positiveText, null)
            if (negativeText != null) builder.setNegativeButton(negativeText, null)
            if (neutralText != null) builder.setNeutralButton(neutralText, null)
            // This listener is empty, so picking an item only moves the highlight and does not
            // close the dialog.
            if (singleChoices != null) builder.setSingleChoiceItems(singleChoices, 0) { dialog, which -> }
            // The checked array matches the choices in size and starts all false, so no item is
            // checked at first.
            if (multiChoices != null) builder.setMultiChoiceItems(multiChoices, BooleanArray(multiChoices.size) { false }) { dialog, which, isChecked ->}

            builder.show()
        }
    }

    /**
     * The host activity must be a FlipboardActivity, or the cast in the click listener throws when
     * the entry is clicked.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        run {
            val category = PreferenceCategory(context)
            category.setTitle("Test validate edit text")
            category.setIconSpaceReserved(false)
            screen.addPreference(category)

            val pref = Preference(context)
            pref.setTitle("Dialog with edit text")
            pref.setOnPreferenceClickListener {
                showEditDialog(activity as FlipboardActivity)
                true
            }
            pref.setIconSpaceReserved(false)
            category.addPreference(pref)
        }

        // Multiple choice appears only with useFragment false, matching the builder path, which is
        // the one that sets multi-choice items.
        addDialogSamples(context, screen, "No choices", null, null, false)
        addDialogSamples(context, screen, "Single choice", SampleChoices.choices, null, false)
        addDialogSamples(context, screen, "Multiple choice", null, SampleChoices.choices, false)
        addDialogSamples(context, screen, "Dialog fragment with no choices", null, null, true)
        addDialogSamples(context, screen, "Dialog fragment with single choices", SampleChoices.choices, null, true)

        setPreferenceScreen(screen)
    }
}
