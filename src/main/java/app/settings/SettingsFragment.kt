/*
 * Builds the app's top-level settings screen in code and keeps a few of its summaries in step with
 * stored values. onCreatePreferences points the preference manager at the "flipboard_settings"
 * file, creates a root screen and fills it section by section before installing it. Which entries
 * appear depends on state read once at build time: whether the user is anonymous, restricted mode,
 * tablet mode, consent region, location availability and isPushEnabled. A listener registered in
 * onCreate on two preference stores rewrites the summaries of four keyed entries when their
 * backing values change. onDestroy removes that listener and disposes the content-guide load
 * started while building the screen.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.messaging.NoOpConsumer
import util.RxUtils
import app.startup.DayNightModeManager
import app.startup.HelpshiftManager
import app.startup.IntentNavigator
import app.startup.LocationHelper
import app.startup.setTitleRes
import res.StringIds
import resources.TagResources
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.consent.ConsentHelper
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.PreferenceWithContextualHelp
import flipboard.service.ConfigManager
import flipboard.service.ContentGuideSettings
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.disposables.Disposable

class SettingsFragment : PreferenceFragmentCompat() {
	/**
	 * Subscription started in addMutedSection, kept so onDestroy can dispose it; it is null before
	 * the screen is built and after onDestroy.
	 */
	private var contentGuideLoad: Disposable? = null

	/**
	 * Maps a changed storage key to the entry whose summary depends on it, e.g. a change to
	 * "mobile_data" refreshes "pref_key_reduce_data_usage". findPreference returns null when that
	 * entry was not added (display mode is skipped on tablets), so the safe call just does
	 * nothing. Any other key is ignored.
	 */
	private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
		when (key) {
			"mobile_data" -> findPreference<Preference>("pref_key_reduce_data_usage")?.setSummary(PushModeFragment.getCurrentDisplayNameResId())
			"pref_key_ngl_toggle" -> findPreference<Preference>("pref_key_display_mode")?.setSummary(ViewModeFragment.getCurrentDisplayNameResId())
			"cache_size", "cache_location" -> findPreference<Preference>("pref_key_content_cache")?.summary = CacheSettingsFragment.getSummary()
			"pref_key_day_night_mode" -> findPreference<Preference>("pref_key_display_theme")?.setSummary(DayNightModeManager.getNightMode().displayNameResId)
		}
	}

	override fun onCreatePreferences(bundle: Bundle?, s: String?) {
		// Set before any entry is created, so persistent entries such as the "fullscreen" checkbox
		// read and write this file rather than the default one.
		preferenceManager.sharedPreferencesName = "flipboard_settings"
		val context = requireContext()

		// root screen, which defines all the preference categories
		val screen = preferenceManager.createPreferenceScreen(context)

		// Each call appends a category to the screen, so this call order is the order the sections
		// appear in.
		addAccountSection(context, screen)
		addNotificationSection(context, screen)
		addDisplaySection(context, screen)
		addMutedSection(context, screen)
		addCacheSection(context, screen)
		addAboutSection(context, screen)
		addDebugSection(context, screen)

		// Installing the screen only after every section is added means it is shown complete.
		preferenceScreen = screen
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The same listener goes on both stores because the watched keys are spread across them;
		// it is held in a field because SharedPreferences keeps listeners only weakly, and a
		// lambda created here would be collected.
		SettingsPrefs.getGlobalSharedPrefs().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
		SettingsPrefs.getGlobalUserSharedPrefs().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
	}

	override fun onDestroy() {
		SettingsPrefs.getGlobalSharedPrefs().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
		SettingsPrefs.getGlobalUserSharedPrefs().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
		// Disposing stops doOnNext from setting a summary after the fragment is gone, where
		// getString would throw because there is no context.
		contentGuideLoad?.dispose()
		contentGuideLoad = null
		super.onDestroy()
	}

	// Opens the login flow; on success the app is relaunched from a fresh task
	private fun startAccountLogin(signUp: Boolean) {
		// Login needs a FlipboardActivity host; under any other host the tap does nothing.
		val activity = activity as? FlipboardActivity ?: return
		// The callback reads context again because the fragment may be detached by the time the
		// result arrives. NEW_TASK with CLEAR_TASK drops the whole back stack, so the relaunch
		// starts from an empty task.
		AccountLoginActivity.startForResult(activity, "settings", null, signUp, false, false, false, false, requestCode = 1337) { loginResult ->
			val context = context
			if (context != null && loginResult.isSuccessful()) {
				val intent = LaunchActivity.createIntent(context, "settings")
				intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
				startActivity(intent)
			}
		}
	}

	private fun addAccountSection(context: Context, screen: PreferenceScreen) {
		// Account
		val category = FLPreferenceCategory(context)
		category.useZeroMargins = true
		category.isIconSpaceReserved = false
		screen.addPreference(category)

		// Anonymous users get log in, sign up and reset entries, except in restricted mode where
		// the category stays empty; signed-in users get general and account entries instead.
		if (FlipboardManager.instance.currentUser.isAnonymous()) {
			if (!FlipboardManager.instance.isRestrictedMode()) {
				val confirmEmail = Preference(context)
				confirmEmail.setTitle(StringIds.settings_log_in_title)
				confirmEmail.setSummary(StringIds.settings_log_in_summary)
				confirmEmail.onPreferenceClickListener = Preference.OnPreferenceClickListener {
					startAccountLogin(false)
					true
				}
				confirmEmail.isIconSpaceReserved = false
				category.addPreference(confirmEmail)

				val signUp = Preference(context)
				signUp.setTitle(StringIds.settings_sign_up_title)
				signUp.setSummary(StringIds.settings_sign_up_summary)
				signUp.onPreferenceClickListener = Preference.OnPreferenceClickListener {
					startAccountLogin(true)
					true
				}
				signUp.isIconSpaceReserved = false
				category.addPreference(signUp)

				val resetData = Preference(context)
				resetData.setTitle(StringIds.settings_reset_data_title)
				resetData.onPreferenceClickListener = Preference.OnPreferenceClickListener {
					// An enter event is logged as the dialog opens and an exit event when it is
					// dismissed. The confirm button sets successful before the dismiss listener
					// runs, so confirming reports success 1, while cancelling or tapping outside
					// reports 0.
					val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
					enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
					enterEvent.submit(true)

					var successful = false
					val builder = MaterialAlertDialogBuilder(context)
					builder.setTitleRes(StringIds.reset_data_dialog_title)
					builder.setMessage(StringIds.reset_data_dialog_message)
					builder.setPositiveButton(StringIds.reset_data_dialog_confirm) { _,_ ->
						successful = true
						FlipboardManager.instance.logoutAndRestart(activity)
					}
					builder.setNegativeButton(StringIds.cancel_button, null)
					builder.setOnDismissListener {
						val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
						exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
						exitEvent.set(UsageEvent.CommonEventData.success, if (successful) 1 else 0)
						exitEvent.submit(true)
					}
					builder.show()
					true
				}
				resetData.isIconSpaceReserved = false
				category.addPreference(resetData)
			}
		} else {
			val general = Preference(context)
			general.setTitle(StringIds.settings_general_title)
			general.fragment = GeneralSettingsFragment::class.java.name
			general.isIconSpaceReserved = false
			category.addPreference(general)

			val account = Preference(context)
			account.setTitle(StringIds.settings_account_title)
			account.intent = Intent(context, UpdateAccountActivity::class.java)
			account.isIconSpaceReserved = false
			category.addPreference(account)
		}
	}

	private fun addNotificationSection(context: Context, screen: PreferenceScreen) {
		// Notification settings category
		val category = FLPreferenceCategory(context)
		category.useZeroMargins = true
		category.isIconSpaceReserved = false
		screen.addPreference(category)

		// Push notifications
		if (ConfigManager.config.pushNotificationSettingsGrouped != null && FlipboardManager.instance.currentUser.getPushSettings() != null) {
			val help = PreferenceWithContextualHelp(context, "537")
			help.setTitle(StringIds.settings_push_notifications_title)
			help.fragment = PushNotificationsFragment::class.java.name
			help.isIconSpaceReserved = false
			category.addPreference(help)
		}

		// Widget settings
		run {
			val widget = Preference(context)
			widget.setTitle(StringIds.settings_widget_title)
			widget.fragment = WidgetSettingsFragment::class.java.name
			widget.isIconSpaceReserved = false
			category.addPreference(widget)
		}

		// Consent
		if (ConsentHelper.isCcpaApplicable || ConsentHelper.isGdprApplicable) {
			val consent = Preference(context)
			// When both regimes apply the CCPA title wins; the click opens the same consent
			// manager either way, and only from a FlipboardActivity host.
			consent.setTitle(if (ConsentHelper.isCcpaApplicable) StringIds.consent_ccpa_title else StringIds.consent_gdpr_title)
			consent.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
				val activity = activity
				if (activity is flipboard.activities.FlipboardActivity) {
					ConsentHelper.tryShowConsentPrivacyManager(activity)
				}
				true
			}
			consent.isIconSpaceReserved = false
			category.addPreference(consent)
		}
	}

	private fun addDisplaySection(context: Context, screen: PreferenceScreen) {
		// News display category
		val category = PreferenceCategory(context)
		category.setTitle(StringIds.settings_display_title)
		category.isIconSpaceReserved = false
		screen.addPreference(category)

		// News NGL display category
		if (!FlipboardManager.instance.isRestrictedMode() && !FlipboardManager.instance.isTabletMode) {
			val newsDisplayNgl = Preference(context)
			newsDisplayNgl.key = "pref_key_display_mode"
			// Not persistent: the entry only navigates, and its key exists so the change listener
			// can find it and rewrite its summary.
			newsDisplayNgl.setPersistent(false)
			newsDisplayNgl.setTitle(TagResources.ngl_display_mode_title)
			newsDisplayNgl.setSummary(ViewModeFragment.getCurrentDisplayNameResId())
			newsDisplayNgl.fragment = ViewModeFragment::class.java.name
			newsDisplayNgl.isIconSpaceReserved = false
			category.addPreference(newsDisplayNgl)
		}

		// News display category
		run {
			val newsDisplay = PreferenceWithContextualHelp(context, "1583")
			newsDisplay.setTitle(TagResources.news_display_title)
			newsDisplay.setSummary(DisplayModeFragment.getDisplayModeNameResId())
			newsDisplay.fragment = DisplayModeFragment::class.java.name
			newsDisplay.isIconSpaceReserved = false
			category.addPreference(newsDisplay)
		}

		// Theme
		run {
			val display = Preference(context)
			display.key = "pref_key_display_theme"
			display.setPersistent(false)
			display.setTitle(StringIds.settings_theme_title)
			// Summary shows the current night mode name; later changes to
			// "pref_key_day_night_mode" refresh it through the listener.
			display.setSummary(DayNightModeManager.getNightMode().displayNameResId)
			display.fragment = NightModeFragment::class.java.name
			display.isIconSpaceReserved = false
			category.addPreference(display)
		}

		// Fullscreen
		run {
			val fullscreen = CheckBoxPreference(context)
			// The key plus default persistence stores the checkbox state in "flipboard_settings",
			// false until first set. androidx toggles and saves the value before calling the click
			// listener, so applyFullscreen sees the new value.
			fullscreen.key = "fullscreen"
			fullscreen.setTitle(StringIds.settings_fullscreen_title)
			fullscreen.setDefaultValue(false)
			fullscreen.onPreferenceClickListener = Preference.OnPreferenceClickListener {
				(activity as? FlipboardActivity)?.applyFullscreen()
				true
			}
			fullscreen.isIconSpaceReserved = false
			category.addPreference(fullscreen)
		}
	}

	private fun addMutedSection(context: Context, screen: PreferenceScreen) {
		// Muted topics, authors, and magazines category and custom location
		val category = PreferenceCategory(context)
		category.setTitle(StringIds.settings_muted_category_title)
		category.isIconSpaceReserved = false
		screen.addPreference(category)

		run {
			// Muted authors
			val mutedAuthors = Preference(context)
			mutedAuthors.setTitle(StringIds.settings_muted_authors_title)
			// Computed once at build time and again whenever MuteActivity returns through the
			// callback, whatever its result code.
			mutedAuthors.summary = getMuteSummary(this)
			mutedAuthors.onPreferenceClickListener = Preference.OnPreferenceClickListener {
				val activity = activity
				if (activity is FlipboardActivity) {
					activity.startActivityWithCallback(Intent(context, MuteActivity::class.java), 1338) { requestCode2: Int, resultCode: Int, data: Intent? ->
						mutedAuthors.summary = getMuteSummary(this)
					}
				}
				true
			}
			mutedAuthors.isIconSpaceReserved = false
			category.addPreference(mutedAuthors)

			// Manage Blocked Users
			val manageBlockedUsers = Preference(context)
			manageBlockedUsers.setTitle(StringIds.settings_blocked_users_title)
			manageBlockedUsers.intent = Intent(context, ManageBlockedUsersActivity::class.java)
			manageBlockedUsers.isIconSpaceReserved = false
			category.addPreference(manageBlockedUsers)

			// Checked once when the screen is built; if the host or location availability changes
			// later the entry is not added or removed.
			if (activity is FlipboardActivity && LocationHelper.isLocationAvailable) {
				// Custom location
				val customLocation = Preference(context)
				customLocation.setTitle(StringIds.settings_custom_location_title)
				customLocation.onPreferenceClickListener = Preference.OnPreferenceClickListener {
					(activity as FlipboardActivity).let { activity: FlipboardActivity ->
						LocationHelper.onLocationEntry(activity, "settings")
					}
					false
				}
				customLocation.isIconSpaceReserved = false
				category.addPreference(customLocation)
			}
		}

		run {
			// Edition

			val help = PreferenceWithContextualHelp(context, "394")
			help.setTitle(StringIds.settings_content_guide_title)
			help.fragment = EditionPreferenceFragment::class.java.name
			// Each emission of the content-guide load refreshes the summary, so it stays blank
			// until the first emission; the subscription is kept in contentGuideLoad for disposal
			// in onDestroy.
			contentGuideLoad = RxUtils.applySchedulers(ContentGuideSettings.loadContentGuide())
				.doOnNext {
					help.summary = getContentGuideSummary(this@SettingsFragment)
				}
				.subscribeWith(NoOpConsumer())
			help.isIconSpaceReserved = false
			category.addPreference(help)
		}
	}

	private fun addCacheSection(context: Context, screen: PreferenceScreen) {
		// Cached media category
		val category = PreferenceCategory(context)
		category.setTitle(StringIds.settings_data_category_title)
		category.isIconSpaceReserved = false
		screen.addPreference(category)

		// Push mode
		run {
			val pushMode = Preference(context)
			pushMode.key = "pref_key_reduce_data_usage"
			// Not persistent; the key lets the listener refresh the summary when "mobile_data"
			// changes.
			pushMode.isPersistent = false
			pushMode.setTitle(StringIds.settings_reduce_data_usage_title)
			pushMode.setSummary(PushModeFragment.getCurrentDisplayNameResId())
			pushMode.fragment = PushModeFragment::class.java.name
			pushMode.isIconSpaceReserved = false
			category.addPreference(pushMode)
		}

		run {
			val contentCache = PreferenceWithContextualHelp(context, "550")
			contentCache.key = "pref_key_content_cache"
			// Not persistent; the summary is rebuilt by the listener whenever "cache_size" or
			// "cache_location" changes.
			contentCache.isPersistent = false
			contentCache.setTitle(StringIds.settings_content_cache_title)
			contentCache.summary = CacheSettingsFragment.getSummary()
			contentCache.fragment = CacheSettingsFragment::class.java.name
			contentCache.isIconSpaceReserved = false
			category.addPreference(contentCache)
		}
	}

	private fun addAboutSection(context: Context, screen: PreferenceScreen) {
		// About category
		val category = PreferenceCategory(context)
		category.setTitle(StringIds.settings_about_title)
		category.isIconSpaceReserved = false
		screen.addPreference(category)

		// Support
		run {
			val contactSupport = Preference(context)
			contactSupport.setTitle(StringIds.settings_contact_support_title)
			contactSupport.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
				val activity = activity
				// The activity is null when the fragment is detached, in which case the tap is
				// consumed without opening support.
				if (activity != null) {
					HelpshiftManager.openConversations(activity)
				}
				true
			}
			contactSupport.isIconSpaceReserved = false
			category.addPreference(contactSupport)
		}

		// About
		run {
			val about = Preference(context)
			about.setTitle(StringIds.settings_about_app_title)
			val versionLabel = getString(StringIds.settings_version_label)
			// With label L, version name N and minor code C the summary reads "L N, C"; both
			// values are read once when the screen is built.
			about.summary = "$versionLabel ${FlipboardManager.instance.versionName}, ${FlipboardManager.instance.minorVersionCode}"
			about.intent = Intent(context, AboutActivity::class.java)
			about.isIconSpaceReserved = false
			category.addPreference(about)
		}

		run {
			val privacyPolicy = Preference(context)
			privacyPolicy.setTitle(StringIds.privacy_policy)
			privacyPolicy.onPreferenceClickListener = Preference.OnPreferenceClickListener {
				// The policy URL is read from config at click time, so a config refresh after the
				// screen was built is still picked up.
				IntentNavigator.openUrlFragment(context, getString(StringIds.privacy_policy), ConfigManager.config.privacyPolicyURLString, "settings")
				true
			}
			privacyPolicy.isIconSpaceReserved = false
			category.addPreference(privacyPolicy)
		}
	}

	private fun addDebugSection(context: Context, screen: PreferenceScreen) {
		// The whole debug category, its header included, is skipped unless push is enabled; every
		// entry below is added only past this check.
		if (!FlipboardManager.instance.isPushEnabled) return

		// Debug category
		val category = PreferenceCategory(context)
		category.setTitle(StringIds.settings_debug_title)
		category.isIconSpaceReserved = false
		screen.addPreference(category)

		if (FlipboardManager.instance.isPushEnabled) {
			run {
				val tools = Preference(context)
				tools.title = "Tools"
				tools.fragment = InternalToolsFragment::class.java.name
				tools.isIconSpaceReserved = false
				category.addPreference(tools)
			}

			run {
				val resetEdu = Preference(context)
				resetEdu.title = "Edu & Hints"
				resetEdu.fragment = ResetEduFragment::class.java.name
				resetEdu.isIconSpaceReserved = false
				category.addPreference(resetEdu)
			}
		}

		// The ads entry opens DebugSettingsFragment; the hard-coded titles in this section are
		// literals, not string resources.
		run {
			val ads = Preference(context)
			ads.title = "Ads"
			ads.fragment = DebugSettingsFragment::class.java.name
			ads.isIconSpaceReserved = false
			category.addPreference(ads)
		}

		if (FlipboardManager.instance.isPushEnabled) {
			run {
				val labs = Preference(context)
				labs.title = "Labs"
				labs.fragment = FeatureSettingsFragment::class.java.name
				labs.isIconSpaceReserved = false
				category.addPreference(labs)
			}

			run {
				val experiments = Preference(context)
				experiments.title = "Experiments"
				experiments.fragment = SearchTopicsOverrideFragment::class.java.name
				experiments.isIconSpaceReserved = false
				category.addPreference(experiments)
			}

			val unlocker = Preference(context)
			unlocker.title = "Debug Logs"
			unlocker.fragment = DebugFlagsFragment::class.java.name
			unlocker.isIconSpaceReserved = false
			category.addPreference(unlocker)
		}
	}

	companion object {
		/**
		 * Picks the string by count: 0 gives the "none" text, 1 the singular format with 1, and
		 * any other count, e.g. 5, the plural format with 5. Negative counts would also take the
		 * plural branch. Needs the fragment attached, since getString reads its context.
		 */
		private fun getMuteSummary(settings: SettingsFragment): String {
			val muteStatusString: String
			val muteCount = FlipboardManager.instance.currentUser.getUserState().state.muteCount
			when (muteCount) {
				0 -> muteStatusString = settings.getString(StringIds.settings_muted_authors_none)
				1 -> muteStatusString = settings.getString(StringIds.settings_muted_authors_singular_format, 1)
				else -> muteStatusString = settings.getString(StringIds.settings_muted_authors_plural_format, muteCount)
			}
			return muteStatusString
		}

		private fun getContentGuideSummary(settings: SettingsFragment): String {
			// Falls back to the "none" text when there is no current edition or its displayName is
			// null; like getMuteSummary it needs the fragment attached.
			val guideName = ContentGuideSettings.currentEdition?.displayName ?: settings.getString(StringIds.settings_content_guide_none)
			return guideName
		}
	}
}
