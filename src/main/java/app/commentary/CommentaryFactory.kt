/*
 * Builds a CommentaryRepository from the network API, a muted-author supplier, a usage-event
 * builder and a crash reporter, passing each straight through in the same order.
 */
package app.commentary

import app.reporting.ExceptionReporter
import com.flipboard.commentary.CommentaryRepository
import flipboard.toolbox.usage.UsageEvent
import network.FlapApi

object CommentaryFactory {
    fun create(
        flapService: FlapApi,
        getMutedAuthorsFunction: () -> List<String>,
        getCommonItemUsageEvent: (eventCategory: UsageEvent.EventCategory, eventAction: UsageEvent.EventAction, extraKey0: String, extraKey1: String) -> UsageEvent,
        crashLogger: ExceptionReporter
    ): CommentaryRepository {
        return CommentaryRepository(flapService, getMutedAuthorsFunction, getCommonItemUsageEvent, crashLogger)
    }
}
