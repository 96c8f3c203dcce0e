package app.experiments

import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs

/**
 * Dynamic home flags, set from the group of experiment 739.
 *
 * While [FlipboardManager.isPushEnabled] holds, a search-more-topics override
 * preference other than "0" takes precedence over the stored flags:
 * - "3" → dynamic home only
 * - "4" → briefing home only
 * - "5" → both
 */
object DynamicHomeFlags {
	/**
	 * Both flags stay false until experiment 739 sets them through the setters.
	 */
	private const val FORCE_DYNAMIC_HOME_DEFAULT = false
	private const val FORCE_BRIEFING_HOME_DEFAULT = false

	private var forceDynamicHome = FORCE_DYNAMIC_HOME_DEFAULT
	private var forceBriefingHome = FORCE_BRIEFING_HOME_DEFAULT

	fun getForceDynamicHome(): Boolean {
		if (FlipboardManager.instance.isPushEnabled) {
			val v2Override = SettingsPrefs.getGlobalSharedPrefs().getString(
				"pref_key_search_more_topics_override", "0"
			)
			// "0" means no override. Any other value replaces the stored flag, so "1" makes both
			// getters return false.
			if (v2Override != "0") {
				return v2Override == "3" || v2Override == "5"
			}
		}
		return forceDynamicHome
	}

	fun getForceBriefingHome(): Boolean {
		if (FlipboardManager.instance.isPushEnabled) {
			val v2Override = SettingsPrefs.getGlobalSharedPrefs().getString(
				"pref_key_search_more_topics_override", "0"
			)
			if (v2Override != "0") {
				return v2Override == "4" || v2Override == "5"
			}
		}
		return forceBriefingHome
	}

	fun setForceDynamicHome(value: Boolean) {
		forceDynamicHome = value
	}

	fun setForceBriefingHome(value: Boolean) {
		forceBriefingHome = value
	}
}
