/*
 * Adds the link to the shared selection set when toggled on and removes it when toggled off; the
 * set ignores duplicates.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

class SectionLinkToggleCallback(private val selectedLinks: MutableSet<FeedSectionLink>, private val link: FeedSectionLink) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) {
            selectedLinks.add(link)
        } else {
            selectedLinks.remove(link)
        }
    }
}
