package diagnostics

import android.util.Log

/**
 * A report of a caught throwable: its kind, time and stack trace. Saved reports are kept in
 * memory and written to the log.
 */
class CrashReport private constructor(
    val type: Type,
    val timestamp: Long,
    val stackTrace: String
) {
    enum class Type {
        CrashShield
    }

    fun save() {
        synchronized(saved) {
            saved.add(this)
        }
        Log.w("CrashReport", "$type report saved: $stackTrace")
    }

    object Builder {
        @JvmStatic
        fun build(throwable: Throwable?, type: Type): CrashReport {
            return CrashReport(type, System.currentTimeMillis(), throwable?.let { Log.getStackTraceString(it) } ?: "")
        }
    }

    companion object {
        private val saved = ArrayList<CrashReport>()

        @JvmStatic
        fun savedReports(): List<CrashReport> = synchronized(saved) { saved.toList() }
    }
}
