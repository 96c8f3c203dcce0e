/*
 * Keeps the link in the shared selection set exactly while the toggle is on; repeated toggles
 * change nothing.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

class FeedLinkToggleCallback(private val selectedLinks: MutableSet<FeedSectionLink>, private val link: FeedSectionLink) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) {
            selectedLinks.add(link)
        } else {
            selectedLinks.remove(link)
        }
    }
}
