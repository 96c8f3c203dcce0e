/*
 * Maps the names that Compose and settings callers use onto generated string resource ids. Each
 * property is read once when the object is first touched and holds a plain Int id, so callers
 * still have to resolve the text through a Context or resources. Several groups rename the
 * resources, which means the property name and the resource name differ.
 */
package resources

import res.R

/**
 * String resources of the shared Compose and settings UI, under the names their callers use.
 */
object TagResources {
    // Expandable text
    val BOVASEN: Int = R.string.expandable_text_more
    /**
     * This is used under its name as it stands. It reads expandable_text_less, while BOVASEN reads
     * expandable_text_more.
     */
    val BEZARAS: Int = R.string.expandable_text_less

    // Tags
    val pinnedItem: Int = R.string.tag_pinned_item

    // Flip composer pickers
    val selectUrlContentTitle: Int = R.string.select_url_content_title
    val selectMagazinesTitle: Int = R.string.select_magazines_title
    val magazinesListMessage: Int = R.string.magazines_list_message

    // Settings
    val ngl_display_mode_title: Int = R.string.settings_ngl_display_mode_title
    /**
     * The snake_case property names keep their resource names, minus the settings_ prefix.
     */
    val news_display_title: Int = R.string.settings_news_display_title
    /**
     * These are the labels of two display modes, custom tabs and legacy WebView, taken from the
     * display_mode_ strings.
     */
    val customTabsDisplayName: Int = R.string.display_mode_custom_tabs
    val legacyWebviewDisplayName: Int = R.string.display_mode_legacy_webview

    // Comment overflow menu
    val copyLabel: Int = R.string.comment_option_copy
    val block: Int = R.string.comment_option_block
    val report: Int = R.string.comment_option_report
    val mute: Int = R.string.comment_option_mute
    val remove: Int = R.string.comment_option_remove

    // Likes (format argument: the count)
    val likesCountSingular: Int = R.string.likes_count_singular
    /**
     * A caller picks one of the pair by the count. The two are separate resources, not a plurals
     * resource.
     */
    val likesCountPlural: Int = R.string.likes_count_plural

    // Status item menu and dialogs
    val dropdownItemText1: Int = R.string.status_menu_open
    /**
     * Each suffix maps to one status_menu string: 1 is open, 2 mute, 3 report, 4 block and 5
     * dismiss. Callers select by suffix, so renumbering changes which label appears.
     */
    val dropdownItemText2: Int = R.string.status_menu_mute
    val dropdownItemText3: Int = R.string.status_menu_report
    val dropdownItemText4: Int = R.string.status_menu_block
    val dropdownItemText5: Int = R.string.status_menu_dismiss
    /**
     * The suffixes mix messages and confirmations: 1 is the mute message, 2 the mute confirm, 3
     * the report confirm and 4 the block message.
     */
    val contentText1: Int = R.string.status_mute_dialog_message
    val contentText2: Int = R.string.status_mute_dialog_confirm
    val contentText3: Int = R.string.status_report_dialog_confirm
    val contentText4: Int = R.string.status_block_dialog_message

    // Toxic comment warning (format argument: community guidelines URL)
    val toxicCommentWarning: Int = R.string.toxic_comment_warning_html

    // Magazine info dialog
    val magazineInfoLabel: Int = R.string.magazine_info_label
    val owner: Int = R.string.magazine_info_owner
    val follow: Int = R.string.magazine_info_follow
    val unfollow: Int = R.string.magazine_info_unfollow
    val leaveMagazine: Int = R.string.magazine_info_leave
    val inviteOthers: Int = R.string.magazine_info_invite_others
    val verify: Int = R.string.magazine_info_verify
    val contributors: Int = R.string.magazine_info_contributors
    /**
     * These label the subscribe action in its two states, subscribed and unsubscribed.
     */
    val subscribedAction: Int = R.string.magazine_info_subscribed
    val unsubscribedAction: Int = R.string.magazine_info_unsubscribed
    val notifications: Int = R.string.magazine_info_notifications
    val notificationsToggle: Int = R.string.magazine_info_notifications_toggle
    val notificationsDescription: Int = R.string.magazine_info_notifications_description
    val editMagazine: Int = R.string.magazine_info_edit
    val deleteMagazine: Int = R.string.magazine_info_delete
    val you: Int = R.string.magazine_info_you

    // Group magazine invites
    val inviteAcceptedTitle: Int = R.string.invite_accepted_title
    val inviteAcceptedMessage: Int = R.string.invite_accepted_message
    val inviteAcceptedButton: Int = R.string.invite_accepted_button
    val inviteLoginTitle: Int = R.string.invite_login_title
    val inviteLoginMessageFormat: Int = R.string.invite_login_message
}
