/*
 * Describes what a flip acts on: a section, a feed item or a URL. Each case also carries an
 * optional anchor view, label and target view, plus flags that default to ColorIds.action_default.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section
import res.ColorIds

sealed class ActionInfo(val anchorView: View?, val label: String?, val targetView: View?, val flags: Int) {
    class SectionInfo(val section: Section, anchor: View? = null, signInLabel: String? = null, target: View? = null, flags: Int = ColorIds.action_default) : ActionInfo(anchor, signInLabel, target, flags)
    class FeedItemInfo @JvmOverloads constructor(val item: FeedItem, src: String? = null, anchor: View? = null, signInLabel: String? = null, target: View? = null, flags: Int = ColorIds.action_default) : ActionInfo(anchor, signInLabel, target, flags) {
        /**
         * When this is null, handleFlipInfo falls back to a fixed service id.
         */
        val sourceName: String? = src
    }
    class UrlInfo(val url: String, anchor: View? = null, signInLabel: String? = null, target: View? = null, flags: Int = ColorIds.action_default) : ActionInfo(anchor, signInLabel, target, flags)
}
