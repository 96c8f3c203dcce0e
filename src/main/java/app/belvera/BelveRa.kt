/*
 * Records exceptions reported against a target object once enable() has been called, and remembers
 * each target so isTracked can say whether it has reported. When ErrorDialogHelper allows
 * reporting, the throwable is also recorded and saved as a crash report. The main-thread rethrow
 * runs only if shouldRethrow returns true.
 */
package app.belvera

import core.ErrorDialogHelper
import diagnostics.CrashReport
import diagnostics.ExceptionRecorder
import java.util.Collections
import java.util.WeakHashMap

object BelveRa {
    /**
     * Weak keys let reported targets be garbage-collected, and the synchronized wrapper covers
     * report calls from several threads.
     */
    private val trackedObjects =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    private var enabled = false

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun report(throwable: Throwable?, target: Any) {
        // Before enable() is called, reports are dropped entirely, so their targets are not
        // tracked either.
        if (!enabled) return

        trackedObjects.add(target)

        if (ErrorDialogHelper.isReportingEnabled()) {
            ExceptionRecorder.record(throwable)
            CrashReport.Builder.build(throwable, CrashReport.Type.CrashShield).save()
        }

        rethrowOnMain(throwable)
    }

    @JvmStatic
    fun shouldRethrow(): Boolean = false

    @JvmStatic
    fun isTracked(target: Any): Boolean {
        return trackedObjects.contains(target)
    }

    @JvmStatic
    fun rethrowOnMain(throwable: Throwable?) {
        if (shouldRethrow()) {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                throw RuntimeException(throwable)
            }
        }
    }
}
