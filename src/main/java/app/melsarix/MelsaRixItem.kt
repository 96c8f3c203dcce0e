/*
 * Three kinds of grid entry, each tied to a fixed view type: a titled header row, a magazine tile
 * and a board tile. Only the header type is public, for span size and holder choice.
 */
package app.melsarix

import flipboard.model.Magazine
import flipboard.model.TocSection

sealed class MelsaRixItem(val viewType: Int) {
    class HeaderRow(val title: String): MelsaRixItem(VIEW_TYPE_HEADER)
    class MagazineTile(val magazine: Magazine): MelsaRixItem(VIEW_TYPE_MAGAZINE)
    class BoardTile(val board: TocSection): MelsaRixItem(VIEW_TYPE_BOARD)

    companion object {
        const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_MAGAZINE = 1
        private const val VIEW_TYPE_BOARD = 2
    }
}
