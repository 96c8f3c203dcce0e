package flipboard.service

import dk.CollectionUtils
import dk.inBackground
import flipboard.model.ConfigSetting
import app.messaging.MessageRelay
import app.messaging.NoOpConsumer
import app.startup.CrashReporter.reportException
import json.TypeToken
import json.JsonUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import java.io.File

/**
 * Loads ConfigSettings from json files and exposes updates to them through a relay.
 */
object ConfigManager {

    private object ConfigErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable) = it.printStackTrace()
    }

    private object ConfigFileObserver : Consumer<RemoteFile> {
        override fun accept(it: RemoteFile) {
            parseConfigFile(it)?.let {
                cachedConfig = it
            }
        }
    }

    /**
     * Every non-null assignment is pushed to configRelay. Null is stored but never broadcast.
     */
    private var cachedConfig: ConfigSetting? = null
        set(config) {
            field = config
            if (config != null) {
                configRelay.send(config)
            }
        }
    private val configRelay = MessageRelay<ConfigSetting>()

    /**
     * Exposes updates to the current config setting
     */
    @JvmStatic
    fun getConfigRelay(): MessageRelay<ConfigSetting> {
        return configRelay
    }

    /**
     * Returns the up to date preference in a blocking fashion
     * WARNING: this method is accessing shared preferences on the
     * same thread and could take a while if shared preferences are behaving poorly
     */
    @JvmStatic
    fun getConfig(): ConfigSetting {
        // Callers are serialized so that concurrent first calls do not each load the file.
        synchronized(configLock) {
            return cachedConfig ?: FlipboardManager.instance.getRemoteCache("config.json").let {
                val firstLoad = !configFileSubscribed
                if (firstLoad) {
                    configFileSubscribed = true
                    it.getObservable().doOnNext(ConfigFileObserver).subscribe()
                }
                parseConfigFile(it)?.also { config -> cachedConfig = config }
                    ?: ConfigSetting().also {
                        if (firstLoad) {
                            reportException(IllegalStateException("Didn't have a valid config.json at launch"))
                        }
                    }
            }
        }
    }

    private fun parseConfigFile(d: RemoteFile): ConfigSetting? {
        val processedFileName: String = "${d.file.absolutePath}_processed"
        val processedFile = File(processedFileName)

        // Try loading the processed version of the config file if it's still fresh.
        val configValidators = d.cachedValidators
        val configPhysicallyModified = configValidators.second
        // The processed copy is reused only when the file's validator still matches the timestamp
        // saved with that copy.
        if (configPhysicallyModified == FlipboardManager.instance.preferences.getString(PREF_KEY_CONFIG_JSON_LAST_MODIFIED_TIMESTAMP, null)
            && processedFile.exists()
        ) {
            val config: ConfigSetting? = JsonUtil.parseFile(processedFile, ConfigSetting::class.java)
            if (config != null) {
                return config
            }
        }

        // Load the config file and process it.
        val configJson = d.readContents()
        val typeToken = object : TypeToken<Map<String?, Any?>?>() {}
        val configJsonMap: MutableMap<String, Any?>
        try {
            // Unreadable or non-object JSON makes the whole parse return null.
            configJsonMap = (JsonUtil.parseBytes(configJson, typeToken.type) as MutableMap<String, Any?>? ?: return null)
        } catch (e: Exception) {
            return null
        }
        val deviceType: String = FlipboardManager.instance.deviceType
        // Settings for this device type overwrite top-level keys. "idioms" is removed only when
        // such an entry exists.
        if (configJsonMap.containsKey("idioms")) {
            val idioms = CollectionUtils.getMap(configJsonMap, "idioms").orEmpty()
            if (idioms.containsKey(deviceType)) {
                val idiomSettings = CollectionUtils.getMap(idioms, deviceType).orEmpty()
                configJsonMap.putAll(idiomSettings)
                configJsonMap.remove("idioms")
            }
        }

        // Store the boolean config flags in the global shared preferences.
        val editor = SettingsPrefs.getGlobalSharedPrefs().edit()
        for ((key, value) in ConfigSetting.booleanConfigFlagsToSharedPrefMap.entries) {
            // Absent or non-boolean flags are stored as false, never left at an older value.
            editor.putBoolean(value, (configJsonMap[key] as? Boolean) ?: false)
        }
        editor.apply()

        // Parse the config file and then save the result to disk.
        val config: ConfigSetting? = JsonUtil.parseString(JsonUtil.toJson(configJsonMap), ConfigSetting::class.java)
        config?.let { processedConfig ->
            Observable.just(processedFile)
                .inBackground()
                .doOnNext { file: File ->
                    JsonUtil.writeFile(processedConfig, processedFile)
                    // The timestamp is saved only after the processed file is written. A failed
                    // write therefore leaves the old pairing unmatched.
                    FlipboardManager.instance.preferences.edit().putString(PREF_KEY_CONFIG_JSON_LAST_MODIFIED_TIMESTAMP, d.cachedValidators.second).apply()
                }
                .doOnError(ConfigErrorLogger)
                .subscribe(NoOpConsumer())
        }

        // Returned before the background write finishes.
        return config
    }

    private val configLock = Object()

    // Guarded by configLock.
    private var configFileSubscribed = false

    private const val PREF_KEY_CONFIG_JSON_LAST_MODIFIED_TIMESTAMP = "pref_key_config_json_last_modified_timestamp"

    /** getConfig() in the property form most callers read. */
    @JvmStatic
    val config: ConfigSetting
        @JvmName("config") get() = getConfig()

    @JvmStatic
    val settings: ConfigSetting
        get() = getConfig()

    @JvmStatic
    fun configSetting(): ConfigSetting = getConfig()
}
