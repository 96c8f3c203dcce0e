/*
 * Loads the dynamic localized strings and passes them to FlipboardManager.setDynamicStrings.
 * Unless loadAllLanguages is set, it first reads a cache file holding only the current locale's
 * strings. When that file is missing or unreadable, it parses rawBytes, which hold every language.
 * From that data it picks the sub-map for the locale, then for the bare language, then for "en",
 * and otherwise uses an empty map. It writes the chosen map to the cache file on a
 * StringsWriterThread for the next load. Any exception ends the load: it is logged and reported,
 * and setDynamicStrings is not called.
 */
package flipboard.service

import android.util.Log
import androidx.collection.ArrayMap
import crash.reportThrowable
import flipboard.util.FlipLogger
import json.parseJson
import json.readJson
import app.inject.LocaleOverride
import dk.CollectionUtils
import java.io.File
import java.io.FileInputStream
import java.util.Locale

internal class LocalizedStringsLoader internal constructor(
    private val manager: FlipboardManager,
    private val localeKey: String,
    private val loadAllLanguages: Boolean,
    private val rawBytes: ByteArray
) : () -> Unit {
    override fun invoke() {
        try {
            val startTime = System.currentTimeMillis()
            val languageTag = LocaleOverride.getCurrentLocale()
            val language = Locale.getDefault().language
            // If the config has no RemoteFile under localeKey, this cast throws. The outer catch
            // then skips the whole load.
            val remoteFile = manager.configMap()[localeKey] as RemoteFile
            // The locale string is appended to the remote file's path with no separator. For
            // example, a path ending in strings.json with locale fr gives strings.jsonfr.
            val file = File(remoteFile.file.absolutePath + languageTag)
            val typeToken = StringMapType()
            var result: Map<String, Any?>? = null
            if (!loadAllLanguages && file.exists()) {
                val logger = manager.logger
                if (logger.isEnabled) {
                    val tag = if (logger == FlipLogger.main) FlipLogger.tag() else FlipLogger.tag() + ": " + logger.name
                    Log.i(tag, "Only loading the relevant language")
                }
                val fis = FileInputStream(file)
                try {
                    result = readJson(
                        fis,
                        typeToken.type
                    ) as Map<String, Any>?
                } catch (e: ArrayIndexOutOfBoundsException) {
                    reportThrowable(e)
                    file.delete()
                } finally {
                    fis.close()
                }
            }
            // Reached when loadAllLanguages is set, when the cache file is absent or was deleted,
            // or when the file held JSON null.
            if (result == null) {
                val logger = manager.logger
                if (logger.isEnabled) {
                    val tag = if (logger == FlipLogger.main) FlipLogger.tag() else FlipLogger.tag() + ": " + logger.name
                    Log.i(tag, "Have to load all languages this time")
                }
                val globalStrings = parseJson(
                    this.rawBytes,
                    typeToken.type
                ) as Map<String, Any>?
                if (globalStrings != null) {
                    // The full locale tag wins over the bare language. For example, with tag pt-BR
                    // and language pt, a "pt-BR" entry is used before "pt", and "en" is used only
                    // when neither exists.
                    result = when {
                        globalStrings.containsKey(languageTag) -> {
                            CollectionUtils.getSubMap(globalStrings, languageTag)
                        }
                        globalStrings.containsKey(language) -> {
                            CollectionUtils.getSubMap(globalStrings, language)
                        }
                        globalStrings.containsKey("en") -> {
                            CollectionUtils.getSubMap(globalStrings, "en")
                        }
                        else -> {
                            if (FlipLogger.main.isEnabled) {
                                Log.w(
                                    FlipLogger.tag(),
                                    "unable to find dynamic strings for $language: keys=${globalStrings.keys}"
                                )
                            }
                            // This empty fallback map is also written to the cache file below, so
                            // later loads for this locale read the empty map from that file.
                            ArrayMap<String, Any>()
                        }
                    }
                    // The write runs on its own thread, and setDynamicStrings below does not wait
                    // for it to finish.
                    StringsWriterThread(
                        strings = result!!,
                        file = file
                    ).start()
                }
            }
            // This may pass null when rawBytes parse to JSON null.
            manager.setDynamicStrings(result)
            val logger = manager.logger
            if (logger.isEnabled) {
                val tag = if (logger == FlipLogger.main) FlipLogger.tag() else FlipLogger.tag() + ": " + logger.name
                Log.d(
                    tag,
                    "Loading strings took " + (System.currentTimeMillis() - startTime) + " ms"
                )
            }
        } catch (e2: Exception) {
            val logger = manager.logger
            if (logger.isEnabled) {
                val tag = if (logger == FlipLogger.main) FlipLogger.tag() else FlipLogger.tag() + ": " + logger.name
                Log.w(tag, "failed to parse dynamicStrings.json", e2)
            }
            reportThrowable(e2)
        }
    }
}
