package flipboard.gui.section

import flipboard.util.FlipLogger

/**
 * The log of the section paginators (pages built, ads placed, fetches).
 */
val paginatorLog: FlipLogger = FlipLogger.createLogger("paginator")
