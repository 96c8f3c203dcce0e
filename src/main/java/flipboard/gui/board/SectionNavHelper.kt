/*
 * Overflow menu extensions that add section-editing entries; each entry calls onSelect before
 * opening its editor. showNavigationPrompt always adds exactly one entry, while
 * showEditMagazineOption adds one only when the current user authored the section's magazine.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import app.startup.MagazineActions
import flipboard.gui.OverflowMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import res.StringIds
import dk.StringFormatter

object SectionNavHelper {

    @JvmStatic
    fun OverflowMenu.showNavigationPrompt(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String, onSelect: () -> Unit) {
        // Boards without a root get an edit item titled with the section name; all other sections
        // get the customize-board item.
        if (section.isBoardWithoutRoot) {
            addTitledItem(StringFormatter.format(flipboardActivity.getString(StringIds.edit_section_format), section.title)) {
                onSelect()
                showSectionEditMenu(flipboardActivity, section, navMethod, navFrom)
            }
        } else {
            addItem(StringIds.customize_board) {
                onSelect()
                // The presenter's boolean result is passed on as isFollowed, so the add-to-home
                // prompt appears only when it is true.
                BoardCustomizePresenter.show(flipboardActivity, section, navMethod, navFrom) { isFollowed ->
                    FollowTopicHelper.followTopicIfNeeded(flipboardActivity, section, navFrom, isFollowed)
                }
            }
        }
    }

    @JvmStatic
    fun OverflowMenu.showEditMagazineOption(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String, onSelect: () -> Unit) {
        val magazine = FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget)

        // No entry is added if no magazine matches the section's target or its author's user id
        // differs from the current user's uid.
        if (magazine != null && FlipboardManager.instance.currentUser.uid == magazine.author?.userid) {
            addTitledItem(StringFormatter.format(flipboardActivity.getString(StringIds.edit_section_format), section.title)) {
                onSelect()
                MagazineActions.showMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)
            }
        }
    }
}
