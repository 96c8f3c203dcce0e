/*
 * Provides named loggers that write to logcat under the tag "flip". Their on/off state lives in
 * the "logs" SharedPreferences, where a key exists only for an enabled logger. init must run
 * before createLogger can register loggers; the registry is then built lazily from the stored
 * keys. Messages pass through logInternal, which drops them when disabled, adds the name prefix
 * and hands them to logChunked. Loading the class also installs a crash handler that chains to the
 * previous one.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.util.Log
import androidx.collection.ArrayMap
import androidx.core.content.edit
import crash.CrashHandler
import helpers.formatMessage
import helpers.subscribeOnBackground
import app.startup.CrashReporter
import app.startup.UserEngagement
import io.reactivex.rxjava3.core.Observable
import java.lang.IllegalStateException
import io.reactivex.rxjava3.disposables.Disposable
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import kotlin.math.min

/**
 * The constructor's enabled value is only the start state and is not written to the preferences.
 */
class FlipLogger(val name: String, enabled: Boolean) {

    enum class Level {
        DEBUG, INFO, WARN, ERROR
    }

    var isEnabled: Boolean = enabled
        set(enabled) {
            // Writes only on a real change: true stores the name as a key, false removes it. Needs
            // init, since logPrefs is lateinit. The notice bypasses logInternal, so "off" is still
            // printed.
            if (field != enabled) {
                field = enabled
                logPrefs.edit {
                    if (field) {
                        putBoolean(name, true)
                    } else {
                        remove(name)
                    }
                }
                logChunked(Level.DEBUG, formatMessage("%s: logging %s", name, (if (isEnabled) "on" else "off")))
            }
        }

    /**
     * Synchronized per logger, so one logger's chunks are not interleaved with each other. Output
     * from main carries no name prefix.
     */
    @Synchronized
    private fun logInternal(level: Level, format: String, vararg args: Any?) {
        if (!isEnabled) {
            return
        }
        var formatting = formatMessage(format, *args)
        if (name != "main") {
            formatting = formatMessage("%s: %s", name, formatting)
        }
        logChunked(level, formatting)
    }

    fun debug(format: String, vararg args: Any) {
        logInternal(Level.DEBUG, format, *args)
    }

    fun debug(e: Throwable) {
        debug("%-E", e)
    }

    fun error(format: String, vararg args: Any) {
        logInternal(Level.ERROR, format, *args)
    }

    fun error(e: Throwable) {
        error("%-E", e)
    }

    fun info(format: String, vararg args: Any) {
        logInternal(Level.INFO, format, *args)
    }

    fun warn(format: String, vararg args: Any) {
        logInternal(Level.WARN, format, *args)
    }

    fun warn(e: Throwable) {
        warn("%-e", e)
    }

    // The same calls under the names some callers use.
    fun warning(format: String, vararg args: Any) = warn(format, *args)

    fun errorThrowable(e: Throwable) = error(e)

    fun warnThrowable(e: Throwable) = warn(e)

    fun logException(e: Throwable) = error(e)

    companion object {
        // tag for logcat output
        @JvmStatic
        val tag = "flip"

        @JvmStatic
        fun tag(): String = tag

        lateinit var logPrefs: SharedPreferences

        // Every stored key becomes an enabled logger. The first access reads logPrefs, so init
        // must already have run.
        private val loggers: Lazy<ArrayMap<String, FlipLogger>> = lazy {
            val loggerMap = ArrayMap<String, FlipLogger>()
            for (name in logPrefs.all.keys) {
                val logger = FlipLogger(name, true)
                loggerMap.put(logger.name, logger)
            }
            loggerMap
        }

        private val loggerMap: ArrayMap<String, FlipLogger>
            get() = loggers.value

        // Built directly rather than through createLogger, so it is not in the registry; internal
        // below starts disabled.
        @JvmField
        val main = FlipLogger("main", true)

        val internal = FlipLogger("internal", false)

        // logs under the "flipapi" tag, split into chunks of at most 2048 characters
        @JvmStatic
        fun logFlipApi(level: Level, format: String, vararg args: Any?) {
            // Never checks an enabled flag. Example: 5000 characters go out as 2048, 2048 and 904,
            // and an empty message writes nothing.
            val formatting = formatMessage(format, *args)
            var i = 0
            val len = formatting.length
            while (i < len) {
                val remaining = len - i
                val chunk = min(remaining, 2 * 1024)
                val message = formatting.substring(i, i + chunk)
                when (level) {
                    Level.DEBUG -> Log.d("flipapi", message)
                    Level.INFO -> Log.i("flipapi", message)
                    Level.WARN -> Log.w("flipapi", message)
                    Level.ERROR -> Log.e("flipapi", message)
                }
                i += chunk
            }
        }

        // Reads the last 500 logcat lines for this process only, then destroys the child process.
        // Only an IOException becomes null.
        fun readLogcat(): String? {
            return try {
                val process = Runtime.getRuntime().exec(
                        "logcat -d -v threadtime -t 500 --pid=" + Process.myPid())
                try {
                    InputStreamReader(process.inputStream, Charsets.UTF_8).use { it.readText() }
                } finally {
                    process.destroy()
                }
            } catch (e: IOException) {
                null
            }
        }

        @JvmStatic
        @Synchronized
        fun getLogger(name: String): FlipLogger {
            return createLogger(name)
        }

        // Before init it reports the misuse and returns an unregistered logger. enabled matters
        // only for a new name; an existing logger is returned unchanged.
        @Synchronized
        fun createLogger(name: String, enabled: Boolean = false): FlipLogger {
            if (!this::logPrefs.isInitialized) {
                // report loggers created before the stored values are loaded.
                CrashReporter.reportException(IllegalStateException("getLog called before the logPrefs has been initialized when attempting to log for " + name))
                return FlipLogger(name, enabled)
            }

            var log = loggerMap[name]
            if (log != null) {
                return log
            }

            log = FlipLogger(name, enabled)
            loggerMap.put(log.name, log)

            return log
        }

        @Synchronized
        fun getLoggerNames(): Collection<String> {
            // Returns a sorted copy that later additions do not change.
            val list: MutableList<String> = ArrayList<String>(loggerMap.keys)
            list.sort()
            return list
        }

        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
        }

        // trigger cold observable so that the loggers are eagerly instantiated.
        fun observeLogSize(): Disposable {
            // The empty source completes at once, so warmUp is the only work.
            return Observable.empty<Any>().subscribeOnBackground()
                    .doOnComplete {
                        warmUp()
                    }
                    .subscribe()
        }

        // Reading size forces the lazy value. Kotlin's default lazy is synchronized, so the map is
        // built once.
        private fun warmUp() {
            // internal access will initialize loggerMap.
            loggerMap.size
        }

        @JvmStatic
        fun mask(numChars: Int, value: String?): String {
            return if (value == null) "n/a" else {
                val maskedChunk = if (value.length > numChars) {
                    value.substring(value.length - numChars, value.length)
                } else {
                    value
                }
                val prefix = if (value.length <= numChars) "*" else "****"
                prefix + maskedChunk
            }
        }

        // Cuts by character count, so one line may span two logcat entries.
        fun logChunked(level: Level, formatting: String) {
            var i = 0
            val len = formatting.length
            while (i < len) {
                val remaining = len - i
                val chunk = min(remaining, 2 * 1024)
                val message = formatting.substring(i, i + chunk)
                when (level) {
                    Level.DEBUG -> Log.d(tag, message)
                    Level.INFO -> Log.i(tag, message)
                    Level.WARN -> Log.w(tag, message)
                    Level.ERROR -> Log.e(tag, message)
                }
                i += chunk
            }
        }

        // Declared before the init block so it captures the earlier handler. In the reverse order
        // it would capture its own handler and call itself.
        private val defaultExceptionHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        init {
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                handleUncaughtException(thread, ex)
            }
        }

        // Each step has its own try, so a failure in reporting still lets the previous handler
        // run.
        private fun handleUncaughtException(thread: Thread, ex: Throwable) {
            try {
                CrashHandler.onUncaughtException(thread, ex)
            } catch (ignore: Throwable) {
            }
            try {
                UserEngagement.recordCrash()
            } catch (ignore: Throwable) {
            }
            defaultExceptionHandler?.uncaughtException(thread, ex)
        }

        // The names some callers use for the members above.
        @JvmStatic
        fun create(name: String): FlipLogger = createLogger(name)

        @JvmStatic
        fun getLog(name: String): FlipLogger = createLogger(name)

        /** Logs through [main]. */
        @JvmStatic
        fun log(level: Level, format: String, vararg args: Any?) = main.logInternal(level, format, *args)

        val appTag: String
            get() = tag

        val baseTag: String
            get() = tag

        val defaultTag: String
            get() = tag

        val tagPrefix: String
            get() = tag

        fun tagPrefix(): String = tag

        @JvmName("tagName")
        fun getTag(): String = tag

        @JvmField
        val mainLog: FlipLogger = main

        val MAIN: FlipLogger
            get() = main

        val defaultLogger: FlipLogger
            get() = main

        val mainFlipLogger: FlipLogger
            get() = main

        fun getMainLogger(): FlipLogger = main

        fun getDefault(): FlipLogger = main

        val internalLogger: FlipLogger
            get() = internal
    }
}
