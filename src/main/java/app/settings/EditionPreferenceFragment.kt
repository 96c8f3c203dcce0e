/*
 * Lists the content editions as radio entries, with a "use system default" edition built here and
 * placed first. The entries act as a single choice through the locals selectedEdition and
 * selectedPref, which every click listener shares. Clicking a different entry unchecks the old one
 * and moves the currentEdition flag. It then stores the new language, locale and edition in
 * ContentGuideSettings, starts a content guide reload, and tells the user object that the edition
 * changed.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.messaging.NoOpConsumer
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.ContentGuideSettings
import flipboard.service.FlipboardManager
import res.StringIds

class EditionPreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // The language and locale are both set to "use_system_default" so that picking this entry
        // stores that value through the same setters as a real edition.
        ConfigEdition().apply {
            displayName =  context.getString(StringIds.useSystemDefault)
            language = "use_system_default"
            locale = "use_system_default"
        }.also { useSystemDefaultEdition ->
            val allEditions = ContentGuideSettings.editions.toMutableList().apply {
                // The editions are copied into a mutable list before the system entry is inserted
                // at index 0.
                add(0, useSystemDefaultEdition)
            }
            // If no edition has the flag set, the system entry is selected. If several have it,
            // the first one in list order wins.
            var selectedEdition = allEditions.firstOrNull { it.currentEdition } ?: useSystemDefaultEdition
            var selectedPref: CheckBoxPreference? = null
            for (edition in allEditions) {
                val radio = RadioButtonPreference(context).apply {
                    setTitle(edition.displayName)
                    isChecked = edition == selectedEdition
                    isIconSpaceReserved = false
                    // The listener captures the preference as this, so it can compare itself with
                    // selectedPref later.
                    if (isChecked) selectedPref = this
                    setOnPreferenceClickListener {
                        // Clicking the entry that is already selected changes nothing.
                        if (selectedPref != this) {
                            selectedPref?.isChecked = false
                            selectedPref = this
                            // The flag is cleared on the old edition before it moves, so only one
                            // edition carries currentEdition after the click.
                            selectedEdition.currentEdition = false
                            selectedEdition = edition
                            edition.currentEdition = true
                            ContentGuideSettings.setContentGuideLanguage(selectedEdition.language)
                            ContentGuideSettings.setContentGuideLocale(selectedEdition.locale)
                            ContentGuideSettings.currentEdition = selectedEdition
                            // The reload's result goes to NoOpConsumer, so this screen neither
                            // waits for it nor reacts to it.
                            ContentGuideSettings.loadContentGuide().subscribe(NoOpConsumer())
                            FlipboardManager.instance.user.onEditionChanged()
                        }
                        true
                    }
                }
                screen.addPreference(radio)
            }
            // The list scrolls to the entry that is checked when the screen opens.
            selectedPref?.let { scrollToPreference(it) }
        }
        setPreferenceScreen(screen)
    }
}
