/*
 * Collects the experiment groups a user belongs to from four sources and exposes them as one
 * comma-separated list of id_group entries. Client-set groups live in preferences. Server and flea
 * groups are parsed from JSON maps into the in-memory strings serverExperiments and
 * fleaExperiments, either from a fresh server response via saveServerExperiments or from stored
 * JSON via loadExperiments. Parsing server data also applies the group of client-test experiment
 * "739" to DynamicHomeFlags and records that entry in pendingExperiments. getAllExperiments joins
 * all of these plus Firebase Remote Config values, so it includes server data only after one of
 * the two loaders has run.
 */
package app.experiments

import android.content.SharedPreferences
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import util.RxUtils
import extensions.getBooleanValue
import extensions.getMapValue
import extensions.getStringValue
import flipboard.service.ConfigProvider
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import json.JsonUtil
import json.TypeToken
import app.inject.LocaleOverride
import app.startup.CrashReporter

object ExperimentsManager {
	/**
	 * Comma-separated id_group lists rebuilt by the store methods; null when the last parsed map
	 * yielded no entry.
	 */
	private var serverExperiments: String? = null
	private var fleaExperiments: String? = null
	/**
	 * Client-test entries accepted by applyDynamicHomeGroup; each storeServerExperiments call
	 * replaces this with a new builder, so entries from an earlier parse never carry over.
	 */
	private var pendingExperiments = StringBuilder()

	@JvmStatic
	fun setClientExperiment(experimentId: String, groupId: String) {
		// Blank ids or groups throw IllegalArgumentException, so this method never stores a
		// half-empty entry.
		require(experimentId.isNotBlank() && groupId.isNotBlank()) {
			"Experiment Id:$experimentId or group id:$groupId is null or empty"
		}

		val oldExperimentsString: String? = RxUtils.getStringOrNull(
			SettingsPrefs.getGlobalSharedPrefs(),
			"experiments_from_client"
		)
		val newExperimentsString: String
		if (oldExperimentsString != null && oldExperimentsString.isNotBlank()) {
			// Convert string to map
			val experiments = mutableMapOf<String, String>()
			// The stored format is id_group entries joined by commas; only the first two '_'
			// pieces of each entry are read, and a repeated id keeps its last group.
			for (experimentString in oldExperimentsString.split(',')) {
				val splitString = experimentString.split('_')
				val oldExperimentId = splitString[0]
				val oldGroupId = splitString[1]
				experiments[oldExperimentId] = oldGroupId
			}

			// Update map
			if (experiments[experimentId] != groupId) {
				experiments[experimentId] = groupId
			}

			// Convert map to string
			newExperimentsString = experiments.entries.joinToString(",") { "${it.key}_${it.value}" }
		} else {
			newExperimentsString = "${experimentId}_$groupId"
		}

		val editor: SharedPreferences.Editor = FlipboardManager.instance.preferences.edit()
		editor.putString("experiments_from_client", newExperimentsString)
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		editor.apply()
	}

	@JvmStatic
	fun getAllExperiments(): String {
		val experimentsFromClient = FlipboardManager.instance.preferences.getString("experiments_from_client", null)
		val remoteConfig = FirebaseRemoteConfig.getInstance()
		// Every Remote Config key starting with "flab_experiment_" contributes its value as-is,
		// placed after the local sources.
		val flabExperiments = remoteConfig.getKeysByPrefix("flab_experiment_").map { remoteConfig.getString(it) }
		// Null or blank sources are dropped before joining, so no empty segments appear;
		// duplicates across sources are kept.
		return (listOf(
			experimentsFromClient,
			serverExperiments,
			getFleaExperiments(),
			pendingExperiments.toString()
		) + flabExperiments)
			.filter { !it.isNullOrBlank() }
			.joinToString(",")
	}

	/**
	 * With no experiments at all, the split yields a one-element list holding an empty string.
	 */
	@JvmStatic
	fun getExperimentList(): List<String> = getAllExperiments().split(",")

	private fun getFleaExperiments(): String? {
		// Stored flea groups are returned only for flea users; when nothing is stored, null is
		// returned without consulting the user.
		fleaExperiments?.let {
			if (!FlipboardManager.instance.user.isFleaUser()) return null
		}
		return fleaExperiments
	}

	/**
	 * Skips client-test entries and entries without a group, and leaves fleaExperiments null when
	 * nothing remains.
	 */
	@Synchronized
	private fun storeFleaExperiments(experiments: Map<String, Any>) {
		val builder = StringBuilder()
		for (experimentId in experiments.keys) {
			val e = experiments.getMapValue(experimentId)
			if (e.getBooleanValue("client_test", false)) {
				continue
			}
			val groupId = e.getStringValue("group", null)
			if (groupId.isNullOrBlank()) {
				continue
			}
			if (builder.isNotEmpty()) {
				builder.append(",")
			}
			builder.append(experimentId)
				.append("_")
				.append(groupId)
		}
		fleaExperiments = if (builder.isNotEmpty()) builder.toString() else null
	}

	@Synchronized
	private fun storeServerExperiments(experiments: Map<String, Any>) {
		val builder = StringBuilder()
		pendingExperiments = StringBuilder()
		for (experimentId in experiments.keys) {
			val e = experiments.getMapValue(experimentId)
			val clientExperiment = e.getBooleanValue("client_test", false)
			val groupId = e.getStringValue("group", null)
			if (groupId.isNullOrBlank()) {
				continue
			}
			// Client-test entries never enter serverExperiments. Only experiment "739" is applied,
			// and it reaches pendingExperiments only when applyDynamicHomeGroup accepts its group;
			// if "739" is absent, DynamicHomeFlags keeps its earlier values.
			if (clientExperiment) {
				val newStarter = if (experimentId == "739") {
					applyDynamicHomeGroup(groupId)
				} else {
					false
				}
				if (newStarter) {
					if (pendingExperiments.isNotEmpty()) {
						pendingExperiments.append(',')
					}
					pendingExperiments.append(experimentId)
						.append('_')
						.append(groupId)
				}
				continue
			}
			if (builder.isNotEmpty()) {
				builder.append(",")
			}
			builder.append(experimentId)
				.append("_")
				.append(groupId)
		}
		serverExperiments = if (builder.isNotEmpty()) builder.toString() else null
	}

	/**
	 * Sets the dynamic home flags for the given group and returns whether the
	 * group is one of the known groups "1" to "5" for an eligible user.
	 */
	private fun applyDynamicHomeGroup(groupId: String): Boolean {
		val flipboardManager: FlipboardManager = FlipboardManager.instance
		if (!flipboardManager.blocksDynamicHome() && !flipboardManager.isTabletMode && LocaleOverride.isDynamicHomeSupported()) {
			// The uid is compared as a number and must be strictly greater than the configured
			// minimum; a uid equal to it falls through to the reset below.
			if (flipboardManager.user.uid.toLong() > ConfigProvider.getConfigSetting().getNoDynamicHomeMinimumUidV2()) {
				return when (groupId) {
					"3" -> {
						DynamicHomeFlags.setForceDynamicHome(true)
						DynamicHomeFlags.setForceBriefingHome(false)
						true
					}

					"4" -> {
						DynamicHomeFlags.setForceDynamicHome(false)
						DynamicHomeFlags.setForceBriefingHome(true)
						true
					}

					"5" -> {
						DynamicHomeFlags.setForceDynamicHome(true)
						DynamicHomeFlags.setForceBriefingHome(true)
						true
					}

					"1", "2" -> {
						DynamicHomeFlags.setForceDynamicHome(false)
						DynamicHomeFlags.setForceBriefingHome(false)
						true
					}

					else -> {
						DynamicHomeFlags.setForceDynamicHome(false)
						DynamicHomeFlags.setForceBriefingHome(false)
						false
					}
				}
			}
		}
		// Reached for any ineligible user, so both flags are cleared and the entry is not
		// recorded.
		DynamicHomeFlags.setForceDynamicHome(false)
		DynamicHomeFlags.setForceBriefingHome(false)
		return false
	}

	@JvmStatic
	fun saveServerExperiments(experiments: Map<String, Any>?) {
		// A null map is ignored. Otherwise the raw map is persisted as JSON before parsing, so
		// loadExperiments can rebuild the same state on the next start.
		experiments?.also {
			val editor = FlipboardManager.instance.preferences.edit()
			editor.putString("experiments_from_server", JsonUtil.toJson(it))
			editor.apply()
			storeServerExperiments(it)
		}
	}

	/**
	 * Rebuilds in-memory server and flea groups from JSON stored earlier; a missing key is
	 * skipped, and JSON that parses to null is reported with the raw text instead of throwing.
	 */
	fun loadExperiments(sharedPrefs: SharedPreferences) {
		sharedPrefs.getString("experiments_from_server", null)?.let {
			val experiments = JsonUtil.fromJson(it, ExperimentsFromServerToken())
			if (experiments != null) {
				storeServerExperiments(experiments)
			} else {
				CrashReporter.reportThrowable(
					RuntimeException("Experiments was null, but json was not"),
					it,
				)
			}
		}
		sharedPrefs.getString("experiments_from_flea", null)?.let {
			val experiments = JsonUtil.fromJson(it, ExperimentsFromFleaToken())
			if (experiments != null) {
				storeFleaExperiments(experiments)
			} else {
				CrashReporter.reportThrowable(
					RuntimeException("Experiments from flea was null, but json was not"),
					it,
				)
			}
		}
	}

	/**
	 * Keeps the generic Map<String, Any> type available to JsonUtil at runtime.
	 */
	private class ExperimentsFromServerToken : TypeToken<Map<String, Any>>()

	private class ExperimentsFromFleaToken : TypeToken<Map<String, Any>>()
}
