package flipboard.gui.board

import flipboard.util.FlipLogger

/** Loggers of the home carousel, enabled by name like every FlipLogger. */
object HomeCarouselLogger {
    /** Logs how the carousel's pager adds, moves and drops pages. */
    val carouselPagerLogger: PagerLogger = PagerLogger(FlipLogger.getLog("home_carousel_pager"))

    class PagerLogger(private val log: FlipLogger) {
        fun d(message: String) {
            log.debug("%s", message)
        }
    }
}
