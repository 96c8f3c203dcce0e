package flipboard.io

import flipboard.model.RequestLogEntry

/**
 * The last API requests the app made (ApiTrackingInterceptor records them), newest first, for the
 * request log screen and issue reports.
 */
object RequestLogManager {
    private const val MAX_ENTRIES = 500
    private val logs = ArrayDeque<RequestLogEntry>()

    @JvmStatic
    @Synchronized
    fun getLogs(): List<RequestLogEntry> = logs.toList()

    /** Keeps [entry] as the newest; the oldest falls off past [MAX_ENTRIES]. */
    @JvmStatic
    @Synchronized
    fun add(entry: RequestLogEntry) {
        logs.addFirst(entry)
        while (logs.size > MAX_ENTRIES) {
            logs.removeLast()
        }
    }
}
