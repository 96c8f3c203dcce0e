/*
 * Sealed item type with a mutable kind code, either wrapping a section or marking a creator slot;
 * toString gives "title : remoteId" or "CREATOR".
 */
package flipboard.gui.board

import flipboard.service.Section

internal sealed class BoardItem(var kind: Int) {
    class SectionItem(kind: Int, val section: Section) : BoardItem(kind) {

        /**
         * Starts null; nothing here assigns it, so readers must handle an item with no page yet.
         */
        var page: FeedBoardPage? = null
        override fun toString(): String {
            return section.title + " : " + section.remoteId
        }
    }

    class CreatorItem(kind: Int) : BoardItem(kind) {
        override fun toString(): String {
            return "CREATOR"
        }
    }
}
