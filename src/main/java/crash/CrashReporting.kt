package crash

import app.startup.CrashReporter

/**
 * Reports a caught throwable through [CrashReporter], with optional extra context.
 */
fun reportThrowable(throwable: Throwable, extraInfo: String? = null) = CrashReporter.reportThrowable(throwable, extraInfo)

/**
 * Reports an error (e.g. an OutOfMemoryError that was survived) with a note on what was done.
 */
fun reportError(error: Throwable, extraInfo: String?) = CrashReporter.reportThrowable(error, extraInfo)
