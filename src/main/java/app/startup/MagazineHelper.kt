package app.startup

import flipboard.util.FlipLogger

/** Shared by the magazine edit callbacks (remove item, promote to cover) for their log lines. */
object MagazineHelper {
    @JvmField
    val log: FlipLogger = FlipLogger.getLogger("magazine")
}
