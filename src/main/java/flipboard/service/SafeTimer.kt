/*
 * A daemon Timer on a thread named shared-timer that wraps both schedule overloads it overrides.
 * The IllegalStateException that Timer throws, for example after cancel or for a task already
 * scheduled, is caught and counted. The first nine are logged and dropped, and from the tenth on
 * they are rethrown. Other scheduling methods inherited from Timer are not wrapped.
 */
package flipboard.service

import android.util.Log
import flipboard.util.FlipLogger
import java.util.Timer
import java.util.TimerTask

class SafeTimer : Timer("shared-timer", true) {
    /**
     * Never reset, so the limit applies over the whole life of the timer, across both overloads.
     */
    private var failureCount = 0
    private val maxFailures = 10

    // Swallows scheduling failures until too many have happened, then rethrows.
    @Throws(IllegalStateException::class)
    private fun handleTimerException(t: IllegalStateException?) {
        failureCount++
        if (failureCount >= maxFailures) {
            // Both callers pass the caught exception, so t is non-null here. Every failure from
            // the tenth on is rethrown.
            throw t!!
        }
        if (FlipLogger.main.isEnabled) {
            val tag = FlipLogger.tag()
            if (t == null) {
                Log.w(tag, "ignoring timer exception " + failureCount)
            } else {
                Log.w(tag, "ignoring timer exception $failureCount", t)
            }
        }
    }

    override fun cancel() {
        super.cancel()
    }

    override fun schedule(task: TimerTask, delay: Long) {
        try {
            super.schedule(task, delay)
        } catch (e: IllegalStateException) {
            handleTimerException(e)
        }
    }

    override fun schedule(task: TimerTask, delay: Long, period: Long) {
        try {
            super.schedule(task, delay, period)
        } catch (e: IllegalStateException) {
            handleTimerException(e)
        }
    }
}
