/*
 * Loads the content guide file through StaticFileCache, parses it, publishes it, and stores the
 * user's guide language and locale choices. In loadContentGuide, each file event goes through
 * ContentGuideParser, which turns it into a holder that may be empty. It then goes through
 * ContentGuideApplier, which writes editions and currentEdition on this object and sends the guide
 * on guideSubject, and ErrorLogger logs any stream error. The language and locale getters fall
 * back to system values when nothing is stored. The setters take "use_system_default" to mean
 * clearing the stored key, so the fallback applies again.
 */
package flipboard.service

import android.util.Log
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import flipboard.util.FlipLogger
import app.inject.LocaleOverride
import json.JsonUtil
import app.messaging.MessageRelay
import app.messaging.ValueHolder
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.util.Locale

object ContentGuideSettings {
    /**
     * Replaced only when a guide with sections and editions arrives, and stays empty until then.
     */
    var editions: List<ConfigEdition> = emptyList()

    /**
     * First edition whose currentEdition flag is set, or null before a valid guide arrives or when
     * no edition is flagged.
     */
    @JvmStatic
    var currentEdition: ConfigEdition? = null

    @JvmStatic
    val guideSubject = MessageRelay<ConfigContentGuideHolder>()

    /**
     * Empty holders pass through unchanged without touching state. doOnError only logs, and the
     * error still reaches the subscriber.
     */
    @JvmStatic
    fun loadContentGuide(): Observable<ValueHolder<ConfigContentGuide?>> =
        StaticFileCache.get(StaticFileInfo.CONTENT_GUIDE)
            .load()
            .map(ContentGuideParser)
            .doOnNext(ContentGuideApplier)
            .doOnError(ErrorLogger)

    @JvmStatic
    val contentGuideLanguage: String
        get() = SettingsPrefs.getGlobalSharedPrefs().getString("content_guide_language", null) ?: Locale.getDefault().language

    @JvmStatic
    val contentGuideLocale: String
        get() = SettingsPrefs.getGlobalSharedPrefs().getString("content_guide_locale", null) ?: LocaleOverride.getCurrentLocale()

    @JvmStatic
    fun setContentGuideLanguage(value: String) {
        val editor = SettingsPrefs.getGlobalSharedPrefs().edit()
        // The key is removed rather than storing the sentinel, so contentGuideLanguage falls back
        // to the system language.
        if (value == "use_system_default") {
            editor.remove("content_guide_language")
        } else {
            editor.putString("content_guide_language", value)
        }
        // apply() makes the new value visible to later reads at once and writes it to disk in the
        // background.
        editor.apply()
    }

    @JvmStatic
    fun setContentGuideLocale(value: String) {
        val editor = SettingsPrefs.getGlobalSharedPrefs().edit()
        if (value == "use_system_default") {
            editor.remove("content_guide_locale")
        } else {
            editor.putString("content_guide_locale", value)
        }
        editor.apply()
    }

    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            val logger = StaticFileCache.log
            if (logger.isEnabled) {
                // The main logger uses the bare prefix, and any other logger appends ": " and its
                // name.
                val tag = if (logger === FlipLogger.mainFlipLogger) FlipLogger.tagPrefix else FlipLogger.tagPrefix + ": " + logger.name
                Log.d(tag, "[" + StaticFileInfo.CONTENT_GUIDE.filename + "] Error parsing file", t)
            }
        }
    }

    /** Keeps the parsed guide only when it has both sections and editions. */
    internal object ContentGuideParser : Function<FlagBase, ValueHolder<ConfigContentGuide?>> {
        override fun apply(fileEvent: FlagBase): ValueHolder<ConfigContentGuide?> {
            // Any event that is not a ByteArrayPayload yields an empty holder.
            val optionalEdition = (fileEvent as? ByteArrayPayload)?.bytes
                    ?.let { JsonUtil.fromJson(it, ConfigContentGuide::class.java) }
                    ?.takeIf {
                        // A null list and an empty list are both rejected, so the applier can read
                        // editions without a null check.
                        !it.sections.isNullOrEmpty()
                                && !it.editions.isNullOrEmpty()
                    }
            return ValueHolder(optionalEdition)
        }
    }

    private object ContentGuideApplier : Consumer<ValueHolder<ConfigContentGuide?>> {
        override fun accept(optionalConfigContentGuide: ValueHolder<ConfigContentGuide?>) {
            optionalConfigContentGuide.value?.also { contentGuide ->
                editions = contentGuide.editions
                currentEdition = contentGuide.editions.firstOrNull(ConfigEdition::currentEdition)
                guideSubject.send(ConfigContentGuideHolder(contentGuide))
            }
        }
    }
}
