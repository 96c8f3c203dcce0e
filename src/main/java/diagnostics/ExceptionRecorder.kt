package diagnostics

import java.util.ArrayDeque

/**
 * Keeps the most recent recorded exceptions in memory, oldest dropped first.
 */
object ExceptionRecorder {
    private const val MAX_RECORDS = 50
    private val records = ArrayDeque<Throwable>()

    @JvmStatic
    @Synchronized
    fun record(throwable: Throwable?) {
        if (throwable == null) return
        if (records.size == MAX_RECORDS) {
            records.removeFirst()
        }
        records.addLast(throwable)
    }

    @JvmStatic
    @Synchronized
    fun recent(): List<Throwable> = records.toList()
}
