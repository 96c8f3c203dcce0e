/*
 * Defines the fixed set of user comms items the app can show: dialogs, tooltips, a full-screen edu
 * flow and a snackbar. Each item comes with its localized texts, display types and follow-up
 * actions, and the file also supplies the icons for the edu pages. buildUserComms resolves every
 * string through the given Context, so the map reflects the locale at call time. Several items
 * chain through SEQUENCE actions that name another item's key. add_magazine_to_home leads to
 * topic_added_to_home_check_it_out, then topic_added_to_home_tip, then
 * topic_added_personalize_tip.
 */
package app.startup

import android.content.Context
import flipboard.gui.PopoverWindow
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsPage
import flipboard.model.UserCommsType
import res.DrawableIds
import res.StringIds

/**
 * Holds no state. Each buildUserComms call builds a new map, and getGroupIconResIds shares nothing
 * with it beyond the launch_group_magazines id.
 */
internal object UserCommsRegistry {

    /**
     * Builds the static list of user comms items, keyed by their id.
     */
    fun buildUserComms(context: Context): Map<String, UserCommsItem> {
        // Each key equals the id passed as the item's first argument. The SEQUENCE action values
        // point at keys of this same map, so renaming a key means updating every action that
        // refers to it. launch_group_magazines is the only item with a page list: three pages, in
        // the same order as the icons returned by getGroupIconResIds. The keys are all distinct;
        // with mapOf a repeated key would silently keep only the last entry.
        return mapOf(
            "add_magazine_to_home" to UserCommsItem(
                "add_magazine_to_home",
                UserCommsType.DIALOG,
                context.getString(StringIds.your_topic_has_been_personalized_on_flipboard),
                context.getString(StringIds.new_items_will_live_in_home),
                UserCommsDisplayType.SLIDE_UP_SHEET,
                context.getString(StringIds.take_me_home),
                context.getString(StringIds.new_topic_continue),
                UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_to_home_check_it_out"),
                null
            ),
            "follow_tab_tip_id" to UserCommsItem(
                "follow_tab_tip_id",
                UserCommsType.TOOLTIP,
                context.getString(StringIds.topic_saved_tooltip),
                null,
                UserCommsDisplayType.HINT,
                null,
                null,
                null,
                null,
                popoverOrientation = PopoverWindow.Orientation.VERTICAL,
            ),
            "launch_group_magazines" to UserCommsItem(
                "launch_group_magazines",
                UserCommsType.EDU,
                null,
                null,
                UserCommsDisplayType.FULL_SCREEN,
                context.getString(StringIds.now_you_can_add_group_pages_to_home),
                null,
                null,
                listOf(
                    UserCommsPage(
                        "launch_group_magazines",
                        context.getString(StringIds.introducing_your_topic_groups),
                        null,
                        context.getString(StringIds.topic_groups_causes_explanation),
                        null,
                        null
                    ),
                    UserCommsPage(
                        "launch_group_magazines",
                        context.getString(StringIds.topic_groups_goals_title),
                        null,
                        context.getString(StringIds.topic_groups_goals_explanation),
                        null,
                        null
                    ),
                    UserCommsPage(
                        "launch_group_magazines",
                        context.getString(StringIds.topic_groups_organizations_title),
                        null,
                        context.getString(StringIds.topic_groups_organizations_explanation),
                        null,
                        null
                    )
                )
            ),
            "personalize_for_you" to UserCommsItem(
                "personalize_for_you",
                UserCommsType.TOOLTIP,
                context.getString(StringIds.personalize_for_you),
                null,
                UserCommsDisplayType.HINT,
                context.getString(StringIds.flip_it_again),
                context.getString(StringIds.flip_it_again),
                UserCommsAction(UserCommsActionType.CUSTOM, "todo"),
                null,
                popoverOrientation = PopoverWindow.Orientation.VERTICAL,
            ),
            "search_more_topics_tooltip" to UserCommsItem(
                "search_more_topics_tooltip",
                UserCommsType.TOOLTIP,
                context.getString(StringIds.search_more_topics_tooltip),
                null,
                UserCommsDisplayType.HINT,
                null,
                context.getString(StringIds.flip_it_again),
                null,
                null,
                popoverOrientation = PopoverWindow.Orientation.VERTICAL,
            ),
            "topic_added_to_home_check_it_out" to UserCommsItem(
                "topic_added_to_home_check_it_out",
                UserCommsType.DIRECT_RESPONSE,
                context.getString(StringIds.topic_added),
                null,
                UserCommsDisplayType.SNACKBAR,
                context.getString(StringIds.check_it_out),
                null,
                UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_to_home_tip"),
                null,
                5000,
                PopoverWindow.Orientation.VERTICAL
            ),
            "topic_added_to_home_tip" to UserCommsItem(
                "topic_added_to_home_tip",
                UserCommsType.TOOLTIP,
                context.getString(StringIds.topic_added_to_home_tip),
                null,
                UserCommsDisplayType.HINT,
                context.getString(StringIds.flip_it_again),
                context.getString(StringIds.flip_it_again),
                UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_personalize_tip"),
                null,
                popoverOrientation = PopoverWindow.Orientation.VERTICAL,
            ),
            "topic_added_personalize_tip" to UserCommsItem(
                "topic_added_personalize_tip",
                UserCommsType.TOOLTIP,
                context.getString(StringIds.topic_added_personalize_tip),
                null,
                UserCommsDisplayType.HINT,
                null,
                context.getString(StringIds.flip_it_again),
                null,
                null,
                popoverOrientation = PopoverWindow.Orientation.VERTICAL,
            )
        )
    }

    /**
     * Returns the edu icons for the launch_group_magazines pages in page order: causes, goals,
     * organizations. This matches the three UserCommsPage entries in buildUserComms, so adding or
     * reordering pages there needs the same change here.
     */
    fun getGroupIconResIds(ucId: String): List<Int> {
        // Matched by exact string comparison, so the id must equal the key used in buildUserComms.
        return if (ucId == "launch_group_magazines") {
            listOf(
                DrawableIds.edu_icon_groups_causes,
                DrawableIds.edu_icon_groups_goals,
                DrawableIds.edu_icon_groups_organizations
            )
        } else {
            // Any other id, including every other item from buildUserComms, has no group icons, so
            // callers get an empty list rather than null.
            emptyList()
        }
    }
}
