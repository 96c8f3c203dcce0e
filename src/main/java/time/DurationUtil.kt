package time

import java.util.concurrent.TimeUnit

/**
 * Durations the server gives in seconds.
 */
object DurationUtil {
    @JvmStatic
    fun toMillis(seconds: Int): Long = TimeUnit.SECONDS.toMillis(seconds.toLong())

    @JvmStatic
    fun secondsToMillis(seconds: Long): Long = TimeUnit.SECONDS.toMillis(seconds)
}
