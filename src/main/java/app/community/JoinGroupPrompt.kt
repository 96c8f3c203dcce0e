/*
 * Runs a two-step join flow for a community section. First an alert dialog asks the user to join.
 * Its positive button opens a bottom sheet that hosts GroupJoinView. Each prompt display and each
 * button tap is submitted as a UsageEvent of type "join_group_prompt", carrying the section's
 * remoteId and the caller's navFrom. When GroupJoinView calls its completion lambda, the sheet
 * closes, the section is marked as joined, and section and user-session events are posted so
 * listeners can refresh.
 */
package app.community

import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import dk.StringUtils
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserScopedJob
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import res.StringIds

object JoinGroupPrompt {
    fun showDialog(activity: FlipboardActivity, section: Section, navFrom: String) {
        val joinDialog = AlertDialogFragment().apply {
            setMessage(activity.getString(StringIds.join_group_prompt_message, section.title))
            setPositiveText(StringIds.join_group)
            setNegativeText(StringIds.maybe_later)
            setListener(object : DialogListenerAdapter() {
                override fun onPositive(dialog: DialogFragment) {
                    val flipboardActivity = context as FlipboardActivity
                    // The sheet is given "join_group_prompt" as its origin, while the usage event
                    // below keeps the caller's navFrom.
                    showBottomSheet(
                        flipboardActivity,
                        section,
                        "join_group_prompt"
                    )
                    UsageEvent.create(
                        UsageEvent.EventAction.click,
                        UsageEvent.EventCategory.general
                    ).apply {
                        set(UsageEvent.CommonEventData.method, "tap_join")
                        set(UsageEvent.CommonEventData.type, "join_group_prompt")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                        submit()
                    }
                }

                // Declining only records the tap. No further UI is shown.
                override fun onNegative(dialog: DialogFragment) {
                    UsageEvent.create(
                        UsageEvent.EventAction.click,
                        UsageEvent.EventCategory.general
                    ).apply {
                        set(UsageEvent.CommonEventData.method, "tap_maybe_later")
                        set(UsageEvent.CommonEventData.type, "join_group_prompt")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                        submit()
                    }
                }
            })
        }
        joinDialog.showIfActive(activity, "join_group_prompt")
        // The display event carries no method field, which is what separates it from the two tap
        // events.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "join_group_prompt")
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    fun showBottomSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        lateinit var bottomSheet: BottomSheetDialog
        bottomSheet = BottomSheetDialog(activity).apply {
            setContentView(GroupJoinView(activity, section, navFrom) {
                // Inside apply, dismiss() resolves to the BottomSheetDialog being built.
                dismiss()
                // The membership flag is set before the events are posted, so anything reacting to
                // SectionSaved already sees isMember as true.
                section.meta.isMember = true
                Section.sectionEvents.post(Section.SectionEvent.SectionSaved(section))
                // Posts a job for the current user so that user-scoped observers on
                // UserSession.updates get notified.
                UserSession.updates
                    .post(UserScopedJob(FlipboardManager.instance.currentUser))
            }.contentView)
            // Peek height equals the screen height, so the collapsed sheet already shows up to a
            // full screen of the join view.
            behavior.setPeekHeight(StringUtils.screenHeight())
        }
        bottomSheet.show()
    }
}
