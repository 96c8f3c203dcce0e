/*
 * Builds an internal settings screen in code. It groups developer-only switches, lists and action
 * rows into categories and wires each row to a handler in the same class. onCreatePreferences
 * names the preference file, then calls the add*Settings builders in turn; each one attaches a
 * category to one root screen, and that screen is installed last. Most handlers open a picker or
 * dialog, refresh the row's summary in its callback and ask for an app restart through
 * AppRestarter. The issue viewer reads a saved number, fetches an attachment on a background
 * coroutine and opens it as a synthetic section, while the companion getters let callers read the
 * stored overrides.
 */
package app.settings

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.R
import app.inject.LocaleOverride
import notification.NotificationHelper
import app.startup.setUpperTitle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dialogs.LoadingDialog
import flipboard.activities.GenericFragmentActivity
import flipboard.consent.ConsentHelper
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionLayout
import flipboard.model.NotificationMessage
import flipboard.model.SectionPageTemplate
import flipboard.service.ConfigManager
import flipboard.service.FlapBaseUrlOverrides
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every row is created with the context passed into its builder. The coroutine job and scope below
 * live as long as the fragment and are cancelled in onDestroy.
 */
class InternalToolsFragment : PreferenceFragmentCompat() {
    /**
     * Created on first use, so the network client and base URL are read from FlipboardManager only
     * when the issue viewer first fetches something.
     */
    private val jiraDebugService by lazy {
        JiraDebugService(FlipboardManager.instance.networkManager.client, FlipboardManager.instance.jiraManager.baseUrl)
    }

    /**
     * Each category is attached to the root before its rows are added, so the children join a
     * group that is already part of the hierarchy. The rows appear in the order they are added.
     */
    private fun addServerSettings(context: Context, rootPreference: PreferenceScreen) {
        PreferenceCategory(context)
                .apply {
                    title = "Server"
                    isIconSpaceReserved = false
                    rootPreference.addPreference(this)
                }.also { category ->
                    Preference(context).apply {
                        title = "Flap base URL"
                        // Read once while building; afterwards only the dialog callback in
                        // onFlapBaseUrlClicked refreshes it.
                        summary = FlapBaseUrlOverrides.baseUrl
                        onPreferenceClickListener = Preference.OnPreferenceClickListener {
                            // `this` is the row itself, passed so the callback can rewrite its
                            // summary; `it` is the clicked preference, which the handler ignores.
                            onFlapBaseUrlClicked(context, this, it)
                        }
                        isIconSpaceReserved = false
                    }.also { pref ->
                        category.addPreference(pref)
                    }
                    SwitchPreferenceCompat(context).apply {
                        // The same key that isServerTracingEnabled reads in the companion; with no
                        // stored value it counts as false.
                        key = PREF_FORCE_ENABLE_SERVER_TRACING
                        title = "Force enable server tracing"
                        setDefaultValue(false)
                        isIconSpaceReserved = false
                    }.also { pref ->
                        category.addPreference(pref)
                    }
                    Preference(context).apply {
                        title = "Request Logs"
                        onPreferenceClickListener = Preference.OnPreferenceClickListener {
                            onRequestLogsClicked(context, it)
                        }
                        isIconSpaceReserved = false
                    }.also { pref ->
                        category.addPreference(pref)
                    }
                }
    }

    /**
     * Inside the callback given to showBaseUrlDialog, it re-reads FlapBaseUrlOverrides.baseUrl
     * into the row summary before offering a restart, so the row shows the URL the next launch
     * will use.
     */
    private fun onFlapBaseUrlClicked(context: Context, summaryPreference: Preference, @Suppress("UNUSED_PARAMETER") clickedPreference: Preference):
            Boolean {
        FlapBaseUrlOverrides.showBaseUrlDialog(context) {
            summaryPreference.summary = FlapBaseUrlOverrides.baseUrl

            AppRestarter.showRestartDialog(context, "Flap base URL changed")
        }
        // Returning true tells the preference system the click was handled.
        return true
    }

    /**
     * Starts GenericFragmentActivity with a title, a numeric argument and a source string, all
     * passed through unchanged.
     */
    private fun onRequestLogsClicked(context: Context, @Suppress("UNUSED_PARAMETER") clickedPreference: Preference): Boolean {
        startActivity(
                GenericFragmentActivity.createIntent(context,
                        "Request Logs",
                        3,
                        "settings",
                ),
        )
        return true
    }

    /**
     * Posts a local notification without a group; instead it carries a title, alert text, small
     * image URL and action URL. It contrasts with the three group-based mocks below.
     */
    private fun mockStoryNotification(context: Context, @Suppress("UNUSED_PARAMETER") clickedPreference: Preference): Boolean {
        NotificationMessage().also { message ->
            message.uid = FlipboardManager.instance.currentUser.uid
            message.title = "Ukraine Crisis"
            message.alert = "Russia's currency fell about 30% as its economy is pummeled by Western sanctions and some Russians lined up at banks to withdraw money."
            message.smallImage = "https://images.example/storage.googleapis.com/0948595c73642bb0830e17ac46142746a7a4915f/_small.jpeg"
            message.actionURL = "flipboard://showSection/resolve%2Fflipboard%2Furl%252Fhttps%253A%252F%252Fapnews.com%252Farticle%252Frussia-ukraine-business-europe-japan-9fbeb1c66c523f4018abb8ebc6580839?back=flipboard%2Fcurator%252Fmagazine%252FGdry_f_STwWsl-LOSlGi3g%253Am%253A43591897"
            message.usage_event_type = "fl.soc.addedpost" // addedpost | commentedyourpost | commentedpostyoucommented
        }.also { message ->
            NotificationHelper.showNotification(context, message)
        }
        return true
    }

    /**
     * Builds an addedPost group message with a placeholder actor and magazine and hands it to
     * NotificationHelper. The three group mocks differ only in alert text, group.type and
     * usage_event_type.
     */
    private fun mockAddedPostNotification(context: Context, @Suppress("UNUSED_PARAMETER") clickedPreference: Preference): Boolean {
        NotificationMessage().also { message ->
            message.uid = FlipboardManager.instance.currentUser.uid
            message.alert = "Somebody flipped a story into Some Magazine: Story Title"
            NotificationMessage.Group().also { group ->
                group.type = "addedPost"
                NotificationMessage.Group.Actor().also { actor ->
                    actor.uid = 0L
                    actor.name = "Somebody"
                    actor.image = "https://assets.example/images/logo-250.png"
                }.also { group.actor = it }
                NotificationMessage.Group.Magazine().also { magazine ->
                    magazine.magazineId = "fakeMagazineId:m:0"
                    magazine.magazineText = "Some Magazine"
                }.also { group.magazine = it }
            }.also { message.group = it }
            // In all three group mocks, usage_event_type is group.type in lower case with the
            // fl.soc. prefix, e.g. commentedYourPost pairs with fl.soc.commentedyourpost. Keep
            // them in step when adding a type.
            message.usage_event_type = "fl.soc.addedpost"
        }.also { message ->
            NotificationHelper.showNotification(context, message)
        }
        return true
    }

    /**
     * Same shape as mockAddedPostNotification with the commentedYourPost group type.
     */
    private fun mockCommentedYourPostNotification(context: Context, @Suppress("UNUSED_PARAMETER") clickedPreference: Preference): Boolean {
        NotificationMessage().also { message ->
            message.uid = FlipboardManager.instance.currentUser.uid
            message.alert = "Somebody commented on your flip in Some Magazine"
            NotificationMessage.Group().also { group ->
                group.type = "commentedYourPost"
                NotificationMessage.Group.Actor().also { actor ->
                    actor.uid = 0L
                    actor.name = "Somebody"
                    actor.image = "https://assets.example/images/logo-250.png"
                }.also { group.actor = it }
                NotificationMessage.Group.Magazine().also { magazine ->
                    magazine.magazineId = "fakeMagazineId:m:0"
                    magazine.magazineText = "Some Magazine"
                }.also { group.magazine = it }
            }.also { message.group = it }
            message.usage_event_type = "fl.soc.commentedyourpost"
        }.also { message ->
            NotificationHelper.showNotification(context, message)
        }
        return true
    }

    /**
     * Same shape again with the commentedPostYouCommented group type.
     */
    private fun mockCommentedPostYouCommentedNotification(context: Context, @Suppress("UNUSED_PARAMETER") clickedPreference: Preference): Boolean {
        NotificationMessage().also { message ->
            message.uid = FlipboardManager.instance.currentUser.uid
            message.alert = "Somebody also commented on your flip in Some Magazine"
            NotificationMessage.Group().also { group ->
                group.type = "commentedPostYouCommented"
                NotificationMessage.Group.Actor().also { actor ->
                    actor.uid = 0L
                    actor.name = "Somebody"
                    actor.image = "https://assets.example/images/logo-250.png"
                }.also { group.actor = it }
                NotificationMessage.Group.Magazine().also { magazine ->
                    magazine.magazineId = "fakeMagazineId:m:0"
                    magazine.magazineText = "Some Magazine"
                }.also { group.magazine = it }
            }.also { message.group = it }
            message.usage_event_type = "fl.soc.commentedpostyoucommented"
        }.also { message ->
            NotificationHelper.showNotification(context, message)
        }
        return true
    }

    /**
     * Adds one row per mock; each row's listener returns the mock's true result, so taps count as
     * handled.
     */
    private fun addPushNotificationSettings(context: Context, rootPreference: PreferenceScreen) {
        PreferenceCategory(context)
                .apply {
                    title = "Push Notifications"
                    isIconSpaceReserved = false
                    rootPreference.addPreference(this)
                }.also { category ->
                    Preference(context).apply {
                        title = "Mock push notification (addedpost)"
                        onPreferenceClickListener = Preference.OnPreferenceClickListener {
                            mockAddedPostNotification(context, it)
                        }
                        isIconSpaceReserved = false
                    }.also { pref ->
                        category.addPreference(pref)
                    }
                    Preference(context).apply {
                        title = "Mock push notification (commentedyourpost)"
                        onPreferenceClickListener = Preference.OnPreferenceClickListener {
                            mockCommentedYourPostNotification(context, it)
                        }
                        isIconSpaceReserved = false
                    }.also { pref ->
                        category.addPreference(pref)
                    }
                    Preference(context).apply {
                        title = "Mock push notification (commentedpostyoucommented)"
                        onPreferenceClickListener = Preference.OnPreferenceClickListener {
                            mockCommentedPostYouCommentedNotification(context, it)
                        }
                        isIconSpaceReserved = false
                    }.also { pref ->
                        category.addPreference(pref)
                    }
                    Preference(context).apply {
                        title = "Mock push notification story"
                        onPreferenceClickListener = Preference.OnPreferenceClickListener {
                            mockStoryNotification(context, it)
                        }
                        isIconSpaceReserved = false
                    }.also { pref ->
                        category.addPreference(pref)
                    }
                }
    }


    /**
     * A SupervisorJob, so a failed child coroutine does not cancel the scope and block later
     * lookups.
     */
    private val job = SupervisorJob()

    /**
     * Defaults to Main; tryOpenDebugSection launches on IO instead for the network calls.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Switches to Main because callers run on Dispatchers.IO, and a Toast has to be shown from the
     * main thread.
     */
    private suspend fun showToastOnMainThread(message: String?) = withContext(Dispatchers.Main) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }


    /**
     * Shows a loading dialog and saves the number, then fetches the issue on an IO coroutine and
     * looks for an attachment named selectedSection.json. Each exit path dismisses the dialog.
     */
    private fun tryOpenDebugSection(jiraNumber: String, shouldEnsureFeedbackInHomeCarousel: Boolean) {
        val loadingDialog = LoadingDialog(activity, "Just wait ⏳").apply {
            show()
        }

        // Saved before the fetch, so the next time the viewer opens it is prefilled with this
        // number even if the lookup fails.
        SettingsPrefs.getGlobalSharedPrefs().edit().also { editor ->
            editor.putString(PREF_JIRA_NUMBER_DEFAULT_VALUE, jiraNumber)
            editor.apply()
        }

        scope.launch(Dispatchers.IO) {
            try {
                // Takes the first attachment whose filename matches exactly. A null attachment
                // list and no match both give null and lead to the error toast.
                val jsonUrl = jiraDebugService.fetchIssue(jiraNumber)
                        .fields.attachments?.firstOrNull { it.filename == "selectedSection.json" }?.jsonUrl
                if (jsonUrl != null) {
                    tryOpenDebugSectionWithJsonUrl(jsonUrl, jiraNumber, loadingDialog, shouldEnsureFeedbackInHomeCarousel)
                } else {
                    showToastOnMainThread("Error retrieving selected section from given issue")
                    loadingDialog.dismiss()
                }
            } catch (e: Throwable) {
                showToastOnMainThread(e.message)
                loadingDialog.dismiss()
            }
        }
    }

    /**
     * Downloads the section JSON and launches a section from its TOC entry, sidebar and items,
     * which serve as the initial page. The loading dialog is dismissed on success and on failure.
     */
    private suspend fun tryOpenDebugSectionWithJsonUrl(
            jsonUrl: String,
            jiraNumber: String,
            loadingDialog: Dialog,
            shouldEnsureFeedbackInHomeCarousel: Boolean
    ) {
        try {
            val section = jiraDebugService.fetchSelectedSection(jsonUrl)
            // The issue number is appended to a fixed synthetic id prefix, so each issue opens
            // under its own section id. A null TOC title falls back to a fixed label.
            SectionLauncher.Factory.fromSidebarGroups(
                    sectionId = "flipboard/synthetic/debug_section_$jiraNumber",
                    feedType = section.tocSection.feedType,
                    title = section.tocSection.title ?: "This section didn't have a title",
                    configSectionListWrapper = section.sidebar,
                    initialPage = section.items
            ).start(requireContext(), "internalToolsFragment") { intent ->
                intent.putExtra("mock_home_carousel", shouldEnsureFeedbackInHomeCarousel)
            }
            // Dismissed only after start returns, so the dialog stays up through both the download
            // and the launch.
            loadingDialog.dismiss()
        } catch (e: Throwable) {
            showToastOnMainThread(e.message)
            loadingDialog.dismiss()
        }
    }

    /**
     * Neutral button: sets the mock_home_carousel extra to true. Trimming keeps surrounding spaces
     * out of the fetch and the section id.
     */
    private fun onJiraOpenInCarouselConfirmed(text: EditText, dialog: DialogInterface, which: Int) {
        tryOpenDebugSection(text.text.toString().trim(), shouldEnsureFeedbackInHomeCarousel = true)
    }

    /**
     * Positive button: same lookup with the extra set to false.
     */
    private fun onJiraOpenConfirmed(text: EditText, dialog: DialogInterface, which: Int) {
        tryOpenDebugSection(text.text.toString().trim(), shouldEnsureFeedbackInHomeCarousel = false)
    }

    /**
     * Cancelling the job stops any lookup still running in scope before the fragment tears down.
     */
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    /**
     * Shows a number-only field prefilled with the last saved issue number, or empty when none is
     * saved. The buttons are Open, Open in HomeCarousel, and Cancel, which only closes the dialog.
     */
    private fun onJiraViewerClicked(context: Context, @Suppress("UNUSED_PARAMETER") clickedPreference: Preference): Boolean {
        val existingJiraNumber = SettingsPrefs.getGlobalSharedPrefs().getString(PREF_JIRA_NUMBER_DEFAULT_VALUE, "")
        val inputLayout = View.inflate(context, R.layout.jira_number_dialog, null)
        val input = inputLayout.findViewById<EditText>(R.id.jira_number_input)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText(existingJiraNumber)

        MaterialAlertDialogBuilder(context)
                .setUpperTitle("Enter Jira number")
                .setView(inputLayout)
                .setPositiveButton(
                        "Open"
                ) { dialog, which ->
                    onJiraOpenConfirmed(input, dialog, which)
                }
                .setNeutralButton(
                        "Open in HomeCarousel"
                ) { dialog, which ->
                    onJiraOpenInCarouselConfirmed(input, dialog, which)
                }
                .setNegativeButton(R.string.cancel, null)
                .create().apply {
                    // Asks for the soft keyboard to appear together with the dialog.
                    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                }
                .also { alertDialog ->
                    alertDialog.show()
                    // Focus and select-all run after show, so typing at once replaces the
                    // prefilled number.
                    input.requestFocus()
                    input.selectAll()
                }

        return true
    }

    /**
     * One row whose summary comes from buildLocaleLabel, both when built and after each pick.
     */
    private fun addLocalizationSettings(context: Context, rootPreference: PreferenceScreen) {
        PreferenceCategory(context)
                .apply {
                    title = "Localization"
                    isIconSpaceReserved = false
                    rootPreference.addPreference(this)
                }.also { category ->
                    Preference(context).apply {
                        title = "Locale Override"
                        summary = buildLocaleLabel()
                        onPreferenceClickListener = Preference.OnPreferenceClickListener {
                            onLocaleOverrideClicked(context, this, it)
                        }
                        isIconSpaceReserved = false
                    }.also { pref ->
                        category.addPreference(pref)
                    }
                }
    }

    private fun onLocaleOverrideClicked(context: Context, summaryPreference: Preference, @Suppress("UNUSED_PARAMETER") clickedPreference: Preference): Boolean {
        // Snapshot taken before the picker opens; it is the baseline the callback compares
        // against, so re-picking the same locale asks for no restart.
        val localeBeforeChange = LocaleOverride.getCurrentLocale()
        LocaleOverride.showLocalePicker(context) {
            // Update the summary with the newly chosen locale
            summaryPreference.summary = buildLocaleLabel()

            // Prompt for restart if the locale actually changed
            if (LocaleOverride.getCurrentLocale() != localeBeforeChange) {
                AppRestarter.showRestartDialog(context, "Locale changed")
            }
        }

        return true
    }

    private fun buildLocaleLabel(): String {
        // Returns the override unchanged when set. Otherwise it names the system locale with a
        // suffix, e.g. a system locale printed as en_US gives "en_US (following system locale)".
        return LocaleOverride.localeOverride?.let { it } ?: "${LocaleOverride.systemLocale} (following system locale)"
    }

    private fun addFeedsSettings(context: Context, rootPreference: PreferenceScreen) {
        PreferenceCategory(context)
            .apply {
                title = "Feeds"
                isIconSpaceReserved = false
                rootPreference.addPreference(this)
            }.also { category ->
                Preference(context).apply {
                    title = "Force section template (temporarily)"
                    // Read once while building, so the summary shows the template forced when the
                    // screen was created; the picker callback updates it later.
                    val forcedTemplate: SectionPageTemplate? = SectionLayout.forcedTemplate
                    // With no forced template, the fixed "(Not forced)" label is shown.
                    summary = forcedTemplate?.name ?: "(Not forced)"
                    onPreferenceClickListener = Preference.OnPreferenceClickListener {
                        onForceSectionTemplateClicked(context, this, it)
                    }
                    isIconSpaceReserved = false
                }.also { pref ->
                    category.addPreference(pref)
                }
            }
    }

    /**
     * The template list and the forcing are handled by SectionLayout.showTemplatePicker; this
     * handler only copies the chosen name into the summary.
     */
    private fun onForceSectionTemplateClicked(context: Context, summaryPreference: Preference, @Suppress("UNUSED_PARAMETER") clickedPreference: Preference): Boolean {
        SectionLayout.showTemplatePicker(context) { templateName ->
            summaryPreference.summary = templateName
        }

        return true
    }

    private fun addGeneralSettings(context: Context, rootPreference: PreferenceScreen) {
        PreferenceCategory(context)
            .apply {
                title = "General"
                this.isIconSpaceReserved = false
                rootPreference.addPreference(this)
            }.also { category ->
                ListPreference(context).apply {
                    // The stored value is the display string itself because entryValues reuses
                    // entries, e.g. picking Tablet stores "Tablet" under this key.
                    key = "pref_app_mode_override"
                    title = "Application Mode Override"
                    // Makes the summary show the currently selected entry.
                    summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                    dialogTitle = "Application Mode Override"
                    entries = arrayOf(
                        "(Auto-detect)",
                        "Phone",
                        "Tablet"
                    )
                    entryValues = entries
                    setDefaultValue("(Auto-detect)")
                    // The change listener runs before the value is saved, which lets
                    // onAppModeOverrideChanged compare against the old stored string.
                    onPreferenceChangeListener =
                        Preference.OnPreferenceChangeListener { preference, newValue -> onAppModeOverrideChanged(context, preference, newValue) }
                    isIconSpaceReserved = false
                }.also { pref ->
                    category.addPreference(pref)
                }
                Preference(context).apply {
                    title = "Test crash"
                    summary = "Throws an exception, crashing the app"
                    onPreferenceClickListener = Preference.OnPreferenceClickListener {
                        onTestCrashClicked(it)
                    }
                    isIconSpaceReserved = false
                }.also { pref ->
                    category.addPreference(pref)
                }
                SwitchPreferenceCompat(context).apply {
                    key = PREF_SHOULD_SHOW_LOCATION_DIALOG_KEY
                    title = "Show local topics dialog"
                    summary = "on cold app launch"
                    onPreferenceChangeListener =
                        Preference.OnPreferenceChangeListener { preference, newValue -> onLocalTopicsPrefChanged(context, preference, newValue) }
                    isIconSpaceReserved = false
                }.also { pref ->
                    category.addPreference(pref)
                }
                Preference(context).apply {
                    title = "Dialog Viewer"
                    // Tapping opens DialogTestFragment through the androidx fragment-preference
                    // mechanism rather than a click listener.
                    fragment = DialogTestFragment::class.java.name
                    isIconSpaceReserved = false
                }.also { pref ->
                    category.addPreference(pref)
                }
                Preference(context).apply {
                    title = "Jira Selected Section attachment viewer"
                    onPreferenceClickListener = Preference.OnPreferenceClickListener {
                        onJiraViewerClicked(context, it)
                    }
                    isIconSpaceReserved = false
                }.also { pref ->
                    category.addPreference(pref)
                }
            }
    }

    /**
     * Never returns; the Boolean return type only lets it act as a click listener, so the
     * exception escapes the click handling.
     */
    private fun onTestCrashClicked(clickedPreference: Preference): Boolean {
        throw RuntimeException("Test crash")
    }

    // region App mode override
    private fun onAppModeOverrideChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        // Fetch the old value to check if it actually changed
        val oldValue = SettingsPrefs.getGlobalSharedPrefs().getString("pref_app_mode_override", null)

        // The stored string is still the old one at this point. When nothing was stored yet,
        // oldValue is null, so any pick counts as a change, even "(Auto-detect)".
        if (newValue != oldValue) {
            // Check for possible restart now
            AppRestarter.showRestartDialog(context, "Application Mode Changed")
        }

        // Return true so the preference system actually persists the new value
        return true
    }
    // endregion

    // region Consent
    private fun addConsentSettings(context: Context, rootPreference: PreferenceScreen) {
        // Both list rows use the same three options and default to NO_OVERRIDE.
        PreferenceCategory(context)
            .apply {
                title = "Consent"
                this.isIconSpaceReserved = false
                rootPreference.addPreference(this)
            }.also { category ->
                ListPreference(context).apply {
                    key = "pref_key_override_enable_ccpa_consent"
                    title = "Override enable CCPA consent"
                    summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                    dialogTitle = "Override enable CCPA consent"
                    // Entries show displayName while entryValues store the ordinal as a string,
                    // e.g. "Force disable" is stored as "2". The companion getters parse these
                    // back, so reordering ConsentOverride changes what saved values mean.
                    entries = ConsentOverride.values().map { it.displayName }.toTypedArray()
                    entryValues = ConsentOverride.values().map { it.ordinal.toString() }.toTypedArray()
                    setDefaultValue(ConsentOverride.NO_OVERRIDE.ordinal.toString())
                    isIconSpaceReserved = false
                }.also { pref ->
                    category.addPreference(pref)
                }
                ListPreference(context).apply {
                    key = "pref_key_override_enable_gdpr_consent"
                    title = "Override enable GDPR consent"
                    summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                    dialogTitle = "Override enable GDPR consent"
                    entries = ConsentOverride.values().map { it.displayName }.toTypedArray()
                    entryValues = ConsentOverride.values().map { it.ordinal.toString() }.toTypedArray()
                    setDefaultValue(ConsentOverride.NO_OVERRIDE.ordinal.toString())
                    isIconSpaceReserved = false
                }.also { pref ->
                    category.addPreference(pref)
                }
                CheckBoxPreference(context).apply {
                    // Same string as PREF_USE_CONSENT_STAGING_ENV, the key
                    // isStagingConsentEnvironment reads.
                    key = "pref_key_use_consent_staging_environment"
                    title = "Use Staging Environment"
                    setDefaultValue(false)
                    isIconSpaceReserved = false
                }.also { pref ->
                    category.addPreference(pref)
                }
                Preference(context).apply {
                    title = "Clear all consent data"
                    onPreferenceClickListener = Preference.OnPreferenceClickListener {
                        onClearConsentDataClicked(context, it)
                    }
                    isIconSpaceReserved = false
                }.also { pref ->
                    category.addPreference(pref)
                }
            }
    }

    /**
     * Clears consent through ConsentHelper, then offers a restart, without checking whether
     * anything was stored.
     */
    private fun onClearConsentDataClicked(context: Context, clickedPreference: Preference): Boolean {
        ConsentHelper.clearAllConsentData(context)
        AppRestarter.showRestartDialog(context, "Consent data cleared")
        return true
    }

    // endregion

    // region Local topics confirmation dialog

    /**
     * Called when the preference which controls showing of the local
     * topics dialog has been changed.
     *
     * @param context The context to use.
     * @param preference The preference whose value has changed.
     * @param newValue The new value.
     */
    private fun onLocalTopicsPrefChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        // Offers a restart on every change, whichever way the switch moved.
        AppRestarter.showRestartDialog(context, "Should show local topics dialog changed")
        return  true
    }

    // endregion


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any row is created, so keyed rows persist to this named file rather than the
        // default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()

        // Build up the preferences
        val rootPreference = preferenceManager.createPreferenceScreen(context)
        // The call order fixes the category order on screen: Server, Localization, General, Feeds,
        // Push Notifications, then Consent.
        addServerSettings(context, rootPreference)
        addLocalizationSettings(context, rootPreference)
        addGeneralSettings(context, rootPreference)
        addFeedsSettings(context, rootPreference)
        addPushNotificationSettings(context, rootPreference)
        addConsentSettings(context, rootPreference)

        // Set the hierarchy
        preferenceScreen = rootPreference
    }

    companion object {
        /**
         * Reads the server-tracing switch key, which counts as false when unset, so tracing is off
         * until the switch is turned on.
         */
        val isServerTracingEnabled: Boolean get() = SettingsPrefs.getGlobalSharedPrefs().getBoolean(PREF_FORCE_ENABLE_SERVER_TRACING, false)

        /**
         * Whether the consent staging environment should be used
         */
        val isStagingConsentEnvironment: Boolean get() = SettingsPrefs.getGlobalSharedPrefs().getBoolean(PREF_USE_CONSENT_STAGING_ENV, false)

        /**
         * Determines whether CCPA consent is actually enabled
         */
        val isCcpaConsentEnabled: Boolean get() {
            var isEnabled : Boolean
            // A missing value becomes "0" (NO_OVERRIDE). "1" forces true, "2" forces false, and
            // any other number falls through to the remote config.
            val forceOverride = when ((SettingsPrefs.getGlobalSharedPrefs().getString("pref_key_override_enable_ccpa_consent", null) ?: "0").toInt()) {
                ConsentOverride.FORCE_ENABLE.ordinal -> true
                ConsentOverride.FORCE_DISABLE.ordinal -> false
                else -> null
            }

            if (forceOverride != null) {
                isEnabled = forceOverride
            } else {
                // With no override, CCPA is on unless the config sets disableConsentCCPA; e.g.
                // stored "0" with disableConsentCCPA false gives true.
                isEnabled = !ConfigManager.getConfig().disableConsentCCPA
            }

            return isEnabled
        }

        /**
         * Determines whether GDPR consent is actually enabled
         */
        val isGdprConsentEnabled: Boolean get() {
            var isEnabled : Boolean
            // Same parsing as the CCPA getter, applied to the GDPR key.
            val forceOverride = when ((SettingsPrefs.getGlobalSharedPrefs().getString("pref_key_override_enable_gdpr_consent", null) ?: "0").toInt()) {
                ConsentOverride.FORCE_ENABLE.ordinal -> true
                ConsentOverride.FORCE_DISABLE.ordinal -> false
                else -> null
            }

            if (forceOverride != null) {
                isEnabled = forceOverride
            } else {
                // With no override, GDPR is on unless the config sets disableConsentGDPR.
                isEnabled = !ConfigManager.getConfig().disableConsentGDPR
            }

            return isEnabled
        }

        /**
         * The order of the constants is part of the stored format, because the lists save each
         * constant's ordinal.
         */
        private enum class ConsentOverride(val displayName: String) {
            NO_OVERRIDE("(No override)"),
            FORCE_ENABLE("Force enable"),
            FORCE_DISABLE("Force disable")
        }
    }
}

/**
 * These keys are shared between the rows above and the companion getters; renaming one leaves any
 * value saved under the old string unread.
 */
const val PREF_FORCE_ENABLE_SERVER_TRACING = "force_enable_server_tracing"
/**
 * Holds the last issue number entered in the viewer: written by tryOpenDebugSection and read to
 * prefill the dialog.
 */
const val PREF_JIRA_NUMBER_DEFAULT_VALUE = "pref_default_jira_number"
const val PREF_USE_CONSENT_STAGING_ENV = "pref_key_use_consent_staging_environment"
/**
 * Key of the local topics switch in the General category.
 */
const val PREF_SHOULD_SHOW_LOCATION_DIALOG_KEY: String = "pref_key_should_show_location_dialog"
