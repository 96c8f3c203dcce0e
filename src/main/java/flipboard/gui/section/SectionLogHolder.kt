/*
 * Holds one shared FlipLogger created under the name section_view_fragment.
 */
package flipboard.gui.section

import flipboard.util.FlipLogger

object SectionLogHolder {
    val logger: FlipLogger = FlipLogger.createLogger("section_view_fragment")
}
