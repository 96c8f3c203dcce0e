/*
 * Pairs an optional view with a FeedItem, and the private constructor keeps FeedItemView the only
 * subtype.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

abstract class SectionItemView private constructor(val view: View?) {

    class FeedItemView(val item: FeedItem, view: View?) : SectionItemView(view)
}
