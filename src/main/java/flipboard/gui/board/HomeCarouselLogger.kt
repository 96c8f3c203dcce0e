package flipboard.gui.board

import flipboard.util.FlipLogger

/**
 * Shared logger for the home carousel pager.
 */
val carouselPagerLogger: FlipLogger = FlipLogger.createLogger("home carousel pager")
