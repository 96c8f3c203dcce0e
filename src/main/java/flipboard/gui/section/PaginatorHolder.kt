package flipboard.gui.section

import flipboard.util.FlipLogger

/**
 * Log for paging operations.
 */
public val paginator = FlipLogger.createLogger("paginator")
