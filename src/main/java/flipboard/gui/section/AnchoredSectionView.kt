/*
 * Bundles an anchor view with two optional views, a style and three flags, all fixed at
 * construction, and the nested feed item variant is its one concrete form.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem
import res.ColorRes2

/**
 * Kotlin lets nested classes call this private constructor, so AnchoredFeedItemView is the only
 * possible subclass.
 */
abstract class AnchoredSectionView  private constructor (
        val anchorView: View,
        val view: View?,
        val contentView: View?,
        val style: Int,
        val collapsed: Boolean,
        val selected: Boolean,
        val enabled: Boolean) {

    class AnchoredFeedItemView
    /**
     * Only the item and anchor view are required; the two views default to null, the style to
     * ColorRes2.defaultStyle and every flag to false.
     */
    constructor(
            val item: FeedItem,
            anchorView: View,
            view: View? = null,
            contentView: View? = null,
            style: Int = ColorRes2.defaultStyle,
            collapsed: Boolean = false,
            selected: Boolean = false,
            enabled: Boolean = false) : AnchoredSectionView(anchorView = anchorView,
            view = view,
            contentView = contentView,
            style = style,
            collapsed = collapsed,
            selected = selected,
            enabled = enabled)
}
