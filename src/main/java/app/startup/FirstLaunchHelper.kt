/*
 * Runs the first-launch flow that seeds a new user's sections and opens the home screen.
 * startFirstLaunch shows an offline error, or shows a progress dialog, marks the user as fresh and
 * hands populateSections to subscribeFunctionIo. populateSections merges the first-run picks with
 * the configured default sections and adds them to the current user. loadFeedSections then
 * refreshes a few of them with a FirstRunSectionObserver, which either opens TabletTocActivity or
 * shows a failure dialog. redirectHandled and firstLaunchComplete are shared across these steps
 * and decide whether activation logging runs.
 */
package app.startup

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.content.Intent
import dialogs.AlertDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import launch.LengthenUrlSubject
import res.StringIds
import dk.SectionListener

object FirstLaunchHelper {
    var redirectHandled: Boolean = false
    private var firstLaunchComplete = false

    private fun populateSections(activity: FlipboardActivity, configFirstLaunch: ConfigFirstLaunch?, firstRunSections: Set<FirstRunSection>) {
        // Reset on each run so the observer can log activation again for this launch.
        firstLaunchComplete = false
        val sections = ArrayList(firstRunSections)
        // Tablet mode, a missing config or a missing TopicPickerDefaultSections list all fall back
        // to DefaultSections, which is empty when the config is null.
        val defaultSections = if (FlipboardManager.instance.isTabletMode || configFirstLaunch == null || configFirstLaunch.TopicPickerDefaultSections == null)
            configFirstLaunch?.DefaultSections
                    ?: emptyList()
        else
            configFirstLaunch.TopicPickerDefaultSections
        var index = 2
        for (section in defaultSections) {
            if (FlipboardManager.instance.hasConfigService(section.remoteid)) {
                // Sections with a config service are placed near the front
                sections.add(if (index > sections.size) sections.size else index, section)
                index++
            } else
                sections.add(section)
        }
        // Every section with a config service is dropped here before anything is added, whether it
        // came from the first-run picks or the defaults.
        sections.removeAll { FlipboardManager.instance.hasConfigService(it.remoteid) }
        val addSectionInfos = sections.map { Section(it, it.title) }
        for ((i, info) in addSectionInfos.withIndex()) {
            // Only the last section is added with this flag set to true.
            val isFinalSection = i == addSectionInfos.size - 1
            FlipboardManager.instance.currentUser.addSection(
                    info, true, isFinalSection, "firstlaunch", null, null)
        }
        val firstLaunchSections = FlipboardManager.instance.currentUser.sections
        loadFeedSections(activity, firstLaunchSections)
    }

    private fun loadFeedSections(activity: FlipboardActivity, sections: List<Section>) {
        for (section in sections) {
            // Every section the user now has is marked for forced refresh before resetSections
            // runs.
            section.isForceRefresh = true
        }
        FlipboardManager.instance.currentUser.resetSections()
        val userId = FlipboardManager.instance.currentUser.defaultSection
        // The refresh list is the user's default section followed by at most the first two
        // sections, since 2.coerceAtLeast(0) is 2; the remote ids of all sections are still passed
        // along.
        val refreshSectionList = ArrayList<Section>(3)
        refreshSectionList.add(userId)
        refreshSectionList.addAll(
                sections.take(2.coerceAtLeast(0))
        )

        val sectionRemoteIds = sections.map { it.remoteId }
        FeedUpdater.refreshSections(refreshSectionList, true, false, -1,
                sectionRemoteIds, emptyMap(), FirstRunSectionObserver(activity))
    }

    @JvmStatic
    fun startFirstLaunch(flipboardActivity: FlipboardActivity) {
        // When offline, only the error dialog is shown: no progress dialog, no fresh_user flag and
        // no section work.
        if (!FlipboardManager.instance.networkManager.isOnline) {
            val builder = AlertDialogFragment()
            builder.setTitle(StringIds.error_title)
            builder.setMessage(flipboardActivity.getString(StringIds.offline_message))
            builder.setNeutralText(StringIds.ok_button)
            builder.show(flipboardActivity.supportFragmentManager, "error")
        } else {
            flipboardActivity.createProgressDialogBuilder().setMessage(StringIds.loading_message).show()
            // Mark this as a fresh user
            SettingsPrefs.getGlobalSharedPrefs().edit().putBoolean("fresh_user", true).apply()

            FlipboardManager.instance.subscribeFunctionIo {
                populateSections(flipboardActivity, LengthenUrlSubject.getConfigFirstLaunch(), FlipboardManager.instance.firstRunSections)
            }
        }
    }

    /**
     * A single instance is passed to refreshSections for all refreshed sections, so its fields are
     * shared across their updates.
     */
    private class FirstRunSectionObserver(private val activity: FlipboardActivity) : SectionListener<Section, Section.UpdateState, Any?> {
        private var exception: Exception? = null
        private var hasItemsSeen: Boolean = false
        private var finished: Boolean = false

        override fun onSectionUpdate(observable: Section, msg: Section.UpdateState, o: Any?) {
            when (msg) {
                Section.UpdateState.EXCEPTION -> if (exception == null) {
                    // Save only the first exception
                    exception = o as Exception
                }
                Section.UpdateState.IN_PROGRESS -> {
                    // A true payload means the refresh is still running; only the false payload,
                    // meaning finished, goes on.
                    if (o as Boolean) {
                        return
                    }
                    observable.removeListener(this)
                    // Once any section has finished with items, later completions return here
                    // without acting again.
                    if (hasItemsSeen) {
                        return
                    }
                    hasItemsSeen = !observable.items.isNullOrEmpty()
                    if (finished) {
                        return
                    }
                    if (hasItemsSeen) {
                        // UI work is posted with runOnMainThread before touching the activity.
                        FlipboardManager.instance.runOnMainThread {
                            FlipboardManager.instance.clearFirstLaunch()
                            activity.dismissProgressDialog()

                            val intent = TabletTocActivity.createIntent(activity, TabletTocActivity.Action.OPEN_TILES_PAGE)
                            // Clear the current activity stack and replace it with TabletTocActivity
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            activity.finish()
                            activity.startActivity(intent)

                            // Activation is logged, the session flag cleared and first-run state
                            // removed only when no redirect was handled and this launch has not
                            // already completed; redirectHandled is reset afterwards either way.
                            if (!redirectHandled and !firstLaunchComplete) {
                                // only do activation logging once
                                firstLaunchComplete = true
                                SignInManager.trackActivation("firstlaunch")
                                FlipboardManager.instance.setSessionFlag(false)
                                // clear first run sections
                                FlipboardManager.instance.firstRunSections.clear()
                                // clear the Play Store flip-it redirect
                                SettingsPrefs.getGlobalSharedPrefs().edit().remove("key_playstore_flipit_redirect").apply()
                            }
                            redirectHandled = false
                        }
                    } else {
                        // A finished section with no items, while none has shown items yet,
                        // dismisses the progress dialog and offers OK or help.
                        FlipboardManager.instance.runOnMainThread {
                            activity.dismissProgressDialog()
                            val builder = MaterialAlertDialogBuilder(activity)
                            builder.setTitleRes(StringIds.error_title)
                            builder.setMessage(StringIds.first_launch_failed_message)
                            builder.setPositiveButton(StringIds.ok_button, null)
                            builder.setNegativeButton(StringIds.help_button) { _, _ -> HelpshiftManager.openConversations(activity) }
                            activity.showAlertDialogSafely(builder)
                        }
                        return
                    }
                }
                else -> return
            }
        }
    }

}
