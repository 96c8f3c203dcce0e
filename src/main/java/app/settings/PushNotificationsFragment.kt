/*
 * Builds push-notification switches from groups supplied by the config. User choices are kept in a
 * map taken from the current user, which is written back on destroy only if a switch was clicked.
 * When magazine pages are enabled, the content group gets a magazine-page link that starts out
 * disabled. A subscription fetch started from the constructor then enables the link and points it
 * either at a subscription list or at an empty-list snackbar. A fragment result registered in
 * onCreate carries magazine ids to drop from that list, after which the link is refreshed.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import ui.UiUtils
import com.flipboard.data.models.Magazine
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import coremagazine.CoreMagazineRepository
import res.StringIds

class PushNotificationsFragment : PreferenceFragmentBase() {

    /**
     * Read once at construction and edited in place by the switch listeners; when it is null those
     * edits do nothing, and onDestroy assigns null back if anything was clicked.
     */
    private val subscriptionSettings: MutableMap<String, Boolean>? = FlipboardManager.instance.currentUser.pushSettings
    private val subscribedMagazines = mutableListOf<Magazine>()
    /**
     * Set by any switch click and never reset.
     */
    private var changed: Boolean = false

	@Inject
	lateinit var magazineRepository: CoreMagazineRepository

    /**
     * Runs during construction, so the launched work must wait for the lifecycle; reading the
     * lateinit repository here directly would throw.
     */
    init {
        fetchMagazineSubscriptions()
    }

    private fun fetchMagazineSubscriptions() {

        // When the feature is off, nothing is fetched and no link exists to update.
        if (!FeatureSettingsFragment.isMagazinePagesEnabled()) {
            return
        }

        lifecycleScope.launch {
            // Resumes only once the fragment is CREATED; PreferenceFragmentCompat builds the
            // screen during onCreate, so preferenceScreen is set by the time the update runs.
            whenCreated {

                val subscribedMagazines = magazineRepository.fetchSubscriptions()

                // The list is cleared even when the fetch returns null or empty, so stale entries
                // are never shown.
                this@PushNotificationsFragment.subscribedMagazines.clear()
                if (!subscribedMagazines.isNullOrEmpty()) {
                    this@PushNotificationsFragment.subscribedMagazines += subscribedMagazines
                }

                // Preference updates are made on the main thread.
                withContext(Dispatchers.Main) {
                    updateMagazinePageLink()
                }
            }
        }
    }

    private fun registerResponseListener() {
        setFragmentResultListener("response_key_subscribed_magazines") { key: String, bundle: Bundle? ->
            applySubscribedMagazines(key, bundle)
        }
    }

    private fun applySubscribedMagazines(key: String, bundle: Bundle?) {
       // Example: a list of a, b and c with the ids [b] leaves a and c, and the summary count
       // becomes 2; a missing bundle or array removes nothing but still refreshes the link.
       if (key == "response_key_subscribed_magazines") {
           val unsubscribedMagazineIds = bundle?.getStringArray("response_data_subscribed_magazines") ?: emptyArray()
           subscribedMagazines.removeIf { unsubscribedMagazineIds.contains(it.id) }

           updateMagazinePageLink()
       }
    }

    /**
     * A null or empty key list adds no category at all; otherwise each key becomes a switch titled
     * by its translated text and checked from the map, defaulting to false.
     */
    private fun addSettingsGroup(screen: PreferenceScreen, groupTitle: Int, prefKeys: List<String>?) {
        if (!prefKeys.isNullOrEmpty()) {

            val context = screen.context
            val category = PreferenceCategory(context)
            category.setTitle(groupTitle)
            category.isPersistent = false
            screen.addPreference(category)

            prefKeys.forEach { prefKey ->

                val prefPage = SwitchPreferenceCompat(context)
                prefPage.title = FlipboardManager.instance.translateString(prefKey)
                prefPage.isChecked = subscriptionSettings?.get(prefKey) ?: false
                prefPage.setOnPreferenceClickListener {
                    // Stores the switch's checked state as it is when the listener runs and logs
                    // subscribe or unsubscribe to match it.
                    subscriptionSettings?.put(prefKey, prefPage.isChecked)
                    changed = true
                    UsageEvent.create(
                        (if (prefPage.isChecked) {
                            UsageEvent.EventAction.subscribe
                        } else {
                            UsageEvent.EventAction.unsubscribe
                        }),
                        UsageEvent.EventCategory.push_message
                    )
                        .set(
                            UsageEvent.CommonEventData.type,
                            prefPage.title.toString().lowercase().replace(" ", "_")
                        )
                        .submit()

                    true
                }
                prefPage.isPersistent = false
                category.addPreference(prefPage)
            }

            // Only the content group gets the magazine-page link.
            if (groupTitle == StringIds.push_group_content) {
                // Add the subscribed magazine pages link
                addMagazinePageLink(context, category)
            }
        }
    }

    private fun addMagazinePageLink(context: Context, category: PreferenceCategory) {
        if (!FeatureSettingsFragment.isMagazinePagesEnabled()) {
            return
        }

        val prefMagazinePage = Preference(context)
        prefMagazinePage.setTitle(StringIds.magazine_pages_title)
        prefMagazinePage.setSummary(StringIds.magazine_pages_summary)
        // Stays disabled until a fetch finishes; the key is how updateMagazinePageLink finds it
        // again.
        prefMagazinePage.isEnabled = false
        prefMagazinePage.isPersistent = false
        prefMagazinePage.key = "pref_key_magazine_page_link"

        category.addPreference(prefMagazinePage)
    }

    private fun updateMagazinePageLink() {
        // Returns early when the link was never added, for example when the feature is off or the
        // config has no content group.
        val magazinePagePref = preferenceScreen.findPreference<Preference>("pref_key_magazine_page_link") ?: return
        magazinePagePref.isEnabled = true

        if (subscribedMagazines.isNotEmpty()) {
            // With subscriptions, a click opens MagazineSubscriptionFragment with the magazines
            // passed as an array in the extras.
            magazinePagePref.fragment = MagazineSubscriptionFragment::class.java.name
            magazinePagePref.extras.putSerializable("extra_data_subscribed_magazines", subscribedMagazines.toTypedArray())
            magazinePagePref.summary = getString(StringIds.magazine_pages_count, subscribedMagazines.size)
        } else {
            magazinePagePref.summary = getString(StringIds.magazine_pages_count, 0)
            // With no subscriptions, there is no target fragment and a click shows a snackbar for
            // 3000 ms instead.
            magazinePagePref.setOnPreferenceClickListener {
                UiUtils.showSnackbarText(view, getString(StringIds.magazine_pages_empty), 3000)
                true
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context: Context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        val config = ConfigManager.getConfig()
        val pushSettingsGrouped = config.getPushNotificationSettingsGrouped()

        // With no grouped settings in the config, the screen stays empty; otherwise the content
        // group is added before the social group.
        pushSettingsGrouped?.let {
            addSettingsGroup(
                screen, StringIds.push_group_content,
                it["PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"]
            )
            addSettingsGroup(
                screen, StringIds.push_group_social,
                it["PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"]
            )
        }
        this.preferenceScreen = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings)
            .submit()

        registerResponseListener()
    }

    override fun onDestroy() {
        // Writes the edited map back before the superclass teardown, and only when a switch was
        // clicked.
        if (changed) {
            FlipboardManager.instance.currentUser.pushSettings = subscriptionSettings
        }
        super.onDestroy()
    }
}
