/*
 * Builds the overflow-menu entries for a section: a home-favorite toggle and, optionally, a delete
 * entry. A section already in FavoritesManager gets a removal item that asks for confirmation
 * first. Any other section gets an immediate add item, except a thanks section. Every item action
 * calls onSelect first and then passes the FavoritesManager result to
 * MagazineActions.handleSectionResponse. The color array here is also read by TocSectionGridView
 * to tint its tiles.
 */
package app.melsarix

import app.startup.isThanksSection
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.gui.board.showDeleteBoardDialog
import app.startup.MagazineActions
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.ColorIds
import res.StringIds

internal object SectionMenu {

    /**
     * Tile color ids that TocSectionGridView cycles through by grid position; with four entries,
     * position 5 uses index 1, tileColor2.
     */
    val menuItemIds = intArrayOf(
            ColorIds.tileColor1,
            ColorIds.tileColor2,
            ColorIds.tileColor3,
            ColorIds.tileColor4)

    fun showSectionMenu(presenter: OverflowMenu, flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, showDeleteOption: Boolean = true, showFavOption: Boolean = true, onSelect: () -> Unit = {}) {
        if (FavoritesManager.containsSection(section)) {
            // showFavOption hides only this removal item; the add branch below does not check it.
            if (showFavOption) {
                presenter.addTitledItem(flipboardActivity.getString(StringIds.removeFromHome)) {
                    onSelect()
                    val headerText = flipboardActivity.getString(StringIds.removeFromHome)
                    val fragment = AlertDialogFragment()
                    fragment.setTitle(headerText)
                    fragment.setPositiveText(StringIds.confirmRemove)
                    fragment.setNegativeText(StringIds.cancel)
                    fragment.setListener(object : DialogListenerAdapter() {

                        override fun onPositive(dialog: DialogFragment) {
                            // Runs only when the user confirms; cancelling does nothing.
                            val response = FavoritesManager.removeFavorite(section, navFrom)
                            MagazineActions.handleSectionResponse(response, flipboardActivity, navFrom, section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
                        }
                    })
                    // Shown under the tag "remove_from_home" and only if the activity is still
                    // active.
                    fragment.showIfActive(flipboardActivity, "remove_from_home")
                }
            }
        } else if (!section.isThanksSection()) {
            presenter.addItem(StringIds.addToHome) {
                onSelect()
                val response = FavoritesManager.addFavorite(section, navFrom)
                MagazineActions.handleSectionResponse(response, flipboardActivity, navFrom, section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
            }
        }
        if (showDeleteOption) {
            // Boards always get the delete entry; magazines get it only when the current user
            // authored them.
            if (!section.isBoard) {
                val magazine = FlipboardManager.instance.currentUser.findMagazineByTarget(section.meta.magazineTarget)
                // If no magazine or author is found, the left side is null and compares unequal to
                // a non-null uid. The item is then left out. Returning here is safe only because
                // adding the delete item is the method's last step.
                if (magazine?.author?.userid != FlipboardManager.instance.currentUser.uid) {
                    return
                }
            }
            presenter.addTitledItem(flipboardActivity.getString(StringIds.deleteSection)) {
                onSelect()
                // Boards and magazines are deleted through different confirmation dialogs.
                if (section.isBoard) {
                    showDeleteBoardDialog(section, flipboardActivity, section.boardId, navMethod, navFrom)
                } else {
                    MagazineActions.showDeleteMagazineDialog(flipboardActivity, section, navMethod, navFrom)
                }
            }
        }
    }
}
