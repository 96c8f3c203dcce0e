package app.startup

import android.os.SystemClock

/**
 * Times how long something (an ad page) stays active: [ElapsedCallbacks.onStarted] when it turns
 * active, [ElapsedCallbacks.onElapsed] with the active milliseconds when it turns inactive again.
 * Setting the same state twice does nothing.
 */
class ElapsedTimeTracker(private val callbacks: ElapsedCallbacks) {

    interface ElapsedCallbacks {
        fun onStarted()
        fun onElapsed(elapsedMillis: Long)
    }

    private var startTime = 0L
    var isActive = false
        private set

    fun setActive(active: Boolean) {
        if (active == isActive) return
        isActive = active
        if (active) {
            startTime = SystemClock.elapsedRealtime()
            callbacks.onStarted()
        } else {
            callbacks.onElapsed(SystemClock.elapsedRealtime() - startTime)
        }
    }
}
