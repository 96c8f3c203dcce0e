/*
 * Holds the section screen's state: an open flag, the navigation source and three
 * insertion-ordered maps exposed through SectionStateStore. It also runs a follow prompt for
 * deep-link launches. showBranchDialog reads stored properties, offers to follow the topic
 * section, the inviting user's section or both (whichever are not yet followed), and records the
 * answer in local variables. The dismiss listener passes that answer to applyBranchSelection,
 * which follows the checked sections and logs an exit event. An enter event is logged right after
 * the dialog is shown.
 */
package flipboard.activities

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.flipboard.branch.BranchProvider
import com.flipboard.data.models.BranchProperties
import app.startup.SectionStateStore
import app.startup.setUpperTitle
import flipboard.activities.ActivityState
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.gui.section.SectionState
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLogger
import res.StringIds

class SectionFeedViewModel(private val branchProvider: BranchProvider, private val flipboardManager: FlipboardManager) : ActivityState(), SectionStateStore {
    private var loading = false
    /**
     * isEnabled mirrors loading, and setFlag is its only writer here; SectionActivity uses the
     * pair to open an item at most once.
     */
    override val isEnabled: Boolean get() = loading
    /**
     * These getters return the private maps themselves, not copies, so callers change this view
     * model's state directly.
     */
    override val sectionTitles: MutableMap<Section, String> get() = sectionNames
    override val sectionFlags: MutableMap<Section, Boolean> get() = followSelections
    override fun setFlag(value: Boolean): Unit = run { loading = value }

    /**
     * Set by SectionActivity.onCreate; the value "branch_deep_link" makes the activity call
     * showBranchDialog.
     */
    override var sectionSource: String = "unknown"
    private var followSelections: MutableMap<Section, Boolean> = LinkedHashMap()
    private var sectionNames: MutableMap<Section, String> = LinkedHashMap()
    override val sectionViews: MutableMap<Section, SectionState> get() = sectionPresenters

    private val sectionPresenters = LinkedHashMap<Section, SectionState>()

    /**
     * Runs from the dismiss listener, so it also fires on cancel; in that case success is 0,
     * nothing is followed and num_items is left unset. When both options were checked and
     * confirmed, two sections are followed and num_items is 2.
     */
    private fun applyBranchSelection(properties: BranchProperties, positiveClicked: Boolean, fromFollowTopic: Boolean, fromFollowUser: Boolean) {
        val showImpression = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        showImpression.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        showImpression.set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        showImpression.set(UsageEvent.CommonEventData.success, if (positiveClicked) 1 else 0)
        if (positiveClicked) {
            var followingCount = 0
            if (fromFollowTopic && positiveClicked) {
                // The topic section is followed with the inviting user's id recorded on its edit
                // entry.
                val section = flipboardManager.currentUser.getOrCreateSection(properties.remoteId)
                section.tocSectionForEdit.setFromUserId(properties.userFromId)
                flipboardManager.currentUser.addSection(section, true, true, "branch_deep_link", null, null)
                ++followingCount
            }
            if (fromFollowUser) {
                // The inviting user's own section is followed and flagged as coming from an
                // invite.
                val section = flipboardManager.currentUser.getOrCreateSection(properties.userFromSectionId)
                section.tocSectionForEdit.setFromInvite(true)
                flipboardManager.currentUser.addSection(section, true, true, "branch_deep_link", null, null)
                ++followingCount
            }
            showImpression.set(UsageEvent.CommonEventData.num_items, followingCount)
        }
        showImpression.submit()
    }

    fun showBranchDialog(context: Context) {
        var positiveClicked = false
        var fromFollowTopic = false
        var fromFollowUser = false
        // Without stored properties there is no dialog and no event.
        val properties = branchProvider.getStoredProperties(context) ?: return
        val topicTitle = "#${properties.sectionTitle}"
        val userTitle = properties.userName
        val sectionToFollowMap = LinkedHashMap<String, Boolean>()
        val bundleSection = flipboardManager.currentUser.getOrCreateSection(properties.remoteId)
        val createdSection = flipboardManager.currentUser.getOrCreateSection(properties.userFromSectionId)
        // Both sections unfollowed offers both with the multiple title; only the topic unfollowed
        // gives the singular title with the topic; only the user gives the singular title with the
        // full user name. If both are followed, it logs and returns without showing anything or
        // logging events.
        val title = when {
            !bundleSection.isFollowed -> {
                sectionToFollowMap[topicTitle] = true
                if (!createdSection.isFollowed) {
                    sectionToFollowMap[userTitle] = true
                    // Only the first word of the user name is used, so a section title "news" and
                    // user name "x y" give format arguments "#news" and "x".
                    context.getString(StringIds.dialogTitleMultiple).format(topicTitle, userTitle.split(" ").first())
                } else {
                    context.getString(StringIds.dialogTitleSingular).format(topicTitle)
                }
            }
            !createdSection.isFollowed -> {
                sectionToFollowMap[userTitle] = true
                context.getString(StringIds.dialogTitleSingular).format(userTitle)
            }
            else -> {
                FlipLogger.internal.debug("Tried to show a branch dialog when the user already followed both sections")
                return
            }
        }
        // Options keep insertion order, topic before user, and every one starts checked.
        val optionsArray = sectionToFollowMap.keys.toTypedArray()
        MaterialAlertDialogBuilder(context).setUpperTitle(title).setMultiChoiceItems(optionsArray, sectionToFollowMap.values.toBooleanArray()) { di, i, b ->
            sectionToFollowMap[optionsArray[i]] = b
            // The follow button stays enabled only while at least one option is checked
            (di as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = sectionToFollowMap.any { it.value }
        }.setPositiveButton(StringIds.followAction) { vi, i ->
            positiveClicked = true
            // Choices are read from the map when the follow button is pressed; a missing key
            // counts as false.
            fromFollowTopic = sectionToFollowMap[topicTitle] ?: false
            fromFollowUser = sectionToFollowMap[userTitle] ?: false
        }.setOnDismissListener {
            // Runs after any dismissal; positiveClicked stays false unless the follow button was
            // used.
            applyBranchSelection(properties, positiveClicked, fromFollowTopic, fromFollowUser)
        }.setNegativeButton(StringIds.cancelAction, null).show()
        // Logged right after show(), before the user answers.
        val showImpression = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        showImpression.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        showImpression.set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        showImpression.submit()
    }
}
