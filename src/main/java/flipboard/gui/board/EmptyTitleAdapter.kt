/*
 * Title adapter that reports zero titles: every position gives an empty title and no images, and
 * is neither enabled nor selectable, so a sliding title layout using it shows nothing.
 */
package flipboard.gui.board

import flipboard.model.Image

internal class EmptyTitleAdapter : SlidingTitleLayout.TitleAdapter {
    override val count: Int
        get() = 0

    override fun getTitle(position: Int): String {
        return ""
    }

    override fun isEnabled(position: Int): Boolean {
        return false
    }

    override fun isSelectable(position: Int): Boolean {
        return false
    }

    override fun getImage(position: Int): Image? {
        return null
    }

    override fun getSelectedImage(position: Int): Image? {
        return null
    }
}
