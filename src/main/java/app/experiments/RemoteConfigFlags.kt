/*
 * Reads feature flags and numeric settings from Firebase Remote Config, falling back to hard-coded
 * defaults for keys that have no value, and refreshes the config on demand.
 */
package app.experiments

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfigFlags {

	private fun getBooleanConfig(key: String, default: Boolean): Boolean {
		val config = FirebaseRemoteConfig.getInstance()
		// Firebase returns an empty string for an unknown key, so a blank string means the default
		// applies instead of Firebase's own false.
		val value = config.getString(key)
		return if (!value.isNullOrBlank()) {
			config.getBoolean(key)
		} else {
			default
		}
	}

	private fun getLongConfig(key: String, default: Long): Long {
		val config = FirebaseRemoteConfig.getInstance()
		val value = config.getString(key)
		return if (!value.isNullOrBlank()) {
			config.getLong(key)
		} else {
			default
		}
	}

	@JvmStatic
	val isOpenPopupInOriginalWebView: Boolean
		get() = getBooleanConfig("open_popup_in_original_web_view", true)

	@JvmStatic
	fun fetchRemoteConfig() {
		val config = FirebaseRemoteConfig.getInstance()
		// onFetchComplete calls activate() only when this task succeeds.
		config.fetch().addOnCompleteListener { task -> onFetchComplete(task) }
	}

	private fun onFetchComplete(task: Task<*>) {
		// A failed fetch leaves the previously activated values in use.
		if (task.isSuccessful) {
			FirebaseRemoteConfig.getInstance().activate()
		}
	}

	val isBriefingVideoAdsEnabled: Boolean
		get() = getBooleanConfig("briefing_show_persistent_video_ads", true)

	val isAdsPartnerSettingsEnabled: Boolean
		get() = getBooleanConfig("enable_ads_partner_settings", true)

	/**
	 * Returns -1 when the key has no value.
	 */
	fun getInsertSimilarArticleDelaySeconds(): Long {
		return getLongConfig("insert_similar_article_delay_seconds", -1)
	}

	fun getNglForEditorialFeedsEnabled(): Boolean {
		return getBooleanConfig("enable_ngl_for_editorial_feeds", true)
	}
}
