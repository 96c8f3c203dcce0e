/*
 * Represents one analytics usage event: a product type, a category, an action, a string-keyed data
 * map and a Properties object. Events come from the companion's create overloads, which reuse a
 * pooled instance from a shared Bin or build a new one, then set the product, category and action.
 * Callers add data through the set operators, where a null value removes the key, and then call
 * submit to pass the event to the shared usageManager. When the Bin gives an instance back out,
 * onRemoveFromBin empties its map and re-initialises its Properties; recycle returns used events
 * to the pool. usageManager must be assigned before any create or submit call.
 */
package flipboard.toolbox.usage

import androidx.collection.ArrayMap
import recycle.Bin

/**
 * The private constructor means instances come only from the companion's create, which ensures
 * each new event has a data map and Properties.
 */
class UsageEvent private constructor() : Bin.Listener {
    /**
     * Set on every create, either from an explicit argument or from usageManager.productType.
     */
    var prod_type: ProductType? = null
    @JvmField
    var event_category: EventCategory? = null
    @JvmField
    var event_action: EventAction? = null
    /**
     * Null only while an instance is being built; the set operators use ?. so they would drop
     * writes silently on a null map.
     */
    var event_data: ArrayMap<String, Any>? = null
    var properties: Properties? = null

    /**
     * The enums' constant names are lowercase and used as they stand; for CommonEventData, set
     * turns the constant's name into the map key, so renaming a constant changes the key that gets
     * recorded.
     */
    enum class EventDataType {
        user_cancelled,
        branch_deep_link,
        adjust_deep_link,
        settings,
        reset_data_and_settings,
        pin_widget_to_home,
        report_ad,
        discovery_module,
        recommended_follow,
        edit_title_description,
        add_to_home,
        edit_sources,
        change_cover,
        no_network,
        clear_view_history,
        clear_view_history_confirmed,
        local_add_to_home_selector,
        local_category_selector,
        public_mag,
        private_mag,
        notification_content,
        notification_social,
        notification_clear,
        notification_settings,
        delete,
        ngl_opt_in_settings,
        empty_token,
        direct_response,
        following,
        more_to_follow,
        edit_privacy,
        category_selector,
        connect,
        remove_from_home,
        gps_prompt_system,
        gps_prompt_soft,
        gps_prompt_location_services,
        gps_reprompt,
        reader_mode,
        tooltip,
        notification_recent,
        create_account,
        personalize,
        paywall_indicator,
        dialog,
        flint,
        group_magazine_invite_accept,
        home_tab,
        gam,
        dynamic_home_feed_unhide,
        dynamic_home_feed_sheet,
        dynamic_home_feed_hidden_section_viewed,
        dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm,
        group
    }

    enum class DisplayStyle {
        carousel,
        grid,
        snackbar,
        story_roundup
    }

    enum class EventCategory {
        ad,
        user_comm,
        alert,
        app,
        widget,
        magazine,
        section,
        toc,
        item,
        social,
        profile,
        search,
        branch_firstlaunch,
        email,
        push_message,
        firstlaunch,
        general,
        personalize_for_you
    }

    enum class EventAction {
        invite_contributor,
        receive_contributor_invite,
        accept_contributor_invite,
        follow,
        unfollow,
        mute,
        block,
        edit,
        schedule_notification,
        hint,
        hint_tap,
        tap_action,
        login,
        create,
        viewed,
        /**
         * The backticks keep the constant's name exactly init.
         */
        `init`,
        tap,
        flip,
        reload,
        swipe,
        enter,
        exit,
        navigate,
        show_hidden_comment,
        comment,
        unsubscribe,
        tap_share,
        like,
        unlike,
        display_item,
        open_helpshift_chat,
        click_notification,
        disable_notifications,
        tap_followers,
        tap_storyboards,
        tap_report,
        tap_adds,
        tap_flip,
        tap_invite_contributor,
        report,
        open_flipboard,
        pagebox_display,
        pagebox_tap,
        share_image_data,
        tap_show_less,
        crash_report,
        activated,
        tap_likes,
        tap_magazines,
        tap_view_on_web,
        favorite,
        unfavorite,
        save_image,
        display_error,
        tap_create,
        tap_edit,
        leave_group,
        tap_fast_section_switcher,
        install_attribution,
        subscribe,
        show_less,
        create_invite_link,
        trigger_notification,
        vote_comment,
        associate_board,
        join_group,
        use_preloaded_data,
        link_webenter,
        link_webview,
        playback,
        quartile,
        end_of_feed,
        tap_item_overflow,
        compose,
        enter_bar,
        remove_flipboard_icon,
        display,
        ad_placement,
        edit_home,
        share,
        interact,
        connect_find_friends,
        show_find_friends,
        receive,
        enable_notifications,
        inventory,
        social_card_view,
        social_likes,
        social_flips,
        click,
        toggle_on,
        toggle_off,
        system_notification
    }

    enum class MethodEventData {
        mute_profile,
        cover,
        magazine_view,
        anonymous_user,
        existing_user,
        new_user,
        overflow_menu,
        displayed_favorites_full_alert,
        favorites_full,
        unknown,
        fetch_topics,
        personalize,
        home_carousel
    }

    enum class QuartileEventData {
        q0,
        q25,
        q50,
        q75,
        q100
    }

    enum class ItemType {
        article_slow_to_load_snackbar,
        history_profile_tab_tooltip,
        history_tooltip,
        like_feedback_snackbar,
        toxic_warning_dialog
    }

    enum class Filter {
        search_history
    }

    enum class SourceData {
        id,
        original_id,
        original_service_id,
        service_id
    }

    enum class ProductType {
        android,
        notification,
        briefing_plus
    }

    enum class TargetId {
        flipboard,
        play_store,
        accept,
        pull_down,
        briefing,
        email
    }

    /**
     * Keys for event_data; set(CommonEventData, …) stores under key.name, so item_id becomes the
     * string key "item_id".
     */
    enum class CommonEventData {
        ad_campaign,
        ad_group,
        ad_id,
        ad_type,
        line_item_id,
        order_id,
        magazine_category,
        magazine_id,
        magazine_list,
        magazine_name,
        magazine_settings,
        magazine_type,
        partner_id,
        success,
        promoted,
        target_id,
        type,
        url,
        view_count,
        event_url,
        number_items,
        refer_url,
        referring_section_id,
        source,
        method,
        nav_from,
        server_properties,
        display_style,
        item_why,
        section_id,
        page_num,
        franchise_type,
        franchise_id,
        item_density_override,
        item_id,
        item_type,
        tap_count,
        time_spent,
        duration,
        item_partner_id,
        layout_time_spent,
        search_term,
        top_result_offered,
        top_result_selected,
        filter,
        accept,
        paywall,
        flip_count,
        preroll_ad,
        tracker_token,
        piped,
        imp_type,
        imp_event,
        phantom_follow,
        num_items,
        display_behavior,
        display_duration
    }

    /** How a prompt (such as a snackbar) went away. */
    enum class DisplayBehavior {
        timeout,
        call_to_action,
        external
    }

    enum class PrerollReason {
        incompatible_app_version,
        show_ad,
        first_video,
        dont_show_ad,
        failed_to_create_tag,
        pre_roll_fetch_in_progress,
        ad_load_error,
        duration_threshold,
        frequency_cap,
        invalid_feed_item
    }

    enum class PlaybackStartMethodData {
        manual_previous,
        manual_next,
        auto_next_manual,
        item,
        auto_next_countdown
    }

    enum class EventDataMethod {
        with_caption,
        without_caption
    }

    /**
     * Nothing is cleared when an event is released, so its old data stays in the map until the
     * instance is handed out again.
     */
    override fun onAddToBin(bin: Bin<*>) {}
    /**
     * Resets a pooled instance so it carries none of its previous event's data; prod_type,
     * event_category and event_action are left alone because create overwrites them right after
     * acquiring.
     */
    override fun onRemoveFromBin(bin: Bin<*>) {
        // Reuses the existing map instead of allocating a new one, and creates a map only if it is
        // missing.
        if (event_data != null) {
            event_data!!.clear()
        } else {
            event_data = ArrayMap()
        }
        // Re-initialises the existing Properties with the current usageManager, and builds a new
        // one only when none is present.
        if (properties != null) {
            properties!!.init(usageManager)
        } else {
            properties = Properties(usageManager)
        }
    }

    /**
     * A null key is ignored, a null value removes the key, and any other value replaces what was
     * there; it returns this so calls can be chained, as in event[k1] = a followed by
     * event.set(k2, b).
     */
    operator fun set(key: String?, value: Any?): UsageEvent {
        if (key != null) {
            if (value == null) {
                event_data?.remove(key)
            } else {
                event_data?.put(key, value)
            }
        }
        return this
    }

    /**
     * Delegates with the enum constant's name, so setting CommonEventData.nav_from to "toc" stores
     * "nav_from" → "toc".
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        return set(key.name, value)
    }

    /** Same as set(key, value), for callers that name the value's type. */
    @JvmName("setTyped")
    fun <T> set(key: CommonEventData, value: T): UsageEvent = set(key, value as Any?)

    @JvmOverloads
    fun submit(highlight: Boolean = false) {
        // Hands this same instance to the shared manager together with the highlight flag.
        usageManager.submit(this, highlight)
    }

    /**
     * Holds the state all events share: the manager, the pool and the string constants.
     */
    companion object {
        /**
         * lateinit: create, onRemoveFromBin and submit all read it, and any read before it is
         * assigned throws UninitializedPropertyAccessException.
         */
        lateinit var usageManager: UsageManager

        /**
         * Plain strings; nothing in this class limits the values passed to set or create to these
         * constants.
         */
        const val SOURCE_EMAIL = "email"
        const val SOURCE_SINGLE_ITEM_BACK = "single_item_back"
        /**
         * NAV_FROM_ values are meant to be passed as navFrom to create, which stores them under
         * nav_from; some share a value with other constants (NAV_FROM_EMAIL and SOURCE_EMAIL are
         * both "email"), so a recorded value alone does not tell which constant was used.
         */
        const val NAV_FROM_BRIEFING = "briefing"
        const val NAV_FROM_FLIP_FEED = "flip_feed"
        const val NAV_FROM_FLIP_UI = "flip_ui"
        const val NAV_FROM_TOC = "toc"
        const val NAV_FROM_DETAIL = "detail"
        const val NAV_FROM_DETAIL_BUTTON = "detail_button"
        const val NAV_FROM_GROUP = "group"
        const val NAV_FROM_MAIN_SEARCH = "main_search"
        const val NAV_FROM_RECENT_SEARCH = "recent_search"
        const val NAV_FROM_TYPEAHEAD_SEARCH = "typeahead_search"
        const val NAV_FROM_TRENDING_SEARCH = "trending_search"
        const val NAV_FROM_BOTTOM_NAV = "bottom_nav"
        const val NAV_FROM_LAYOUT_NAV_BAR = "layout_nav_bar"
        const val NAV_FROM_SPOTLIGHT = "spotlight"
        const val NAV_FROM_MAGAZINE_CREATE = "magazine_create"
        const val NAV_FROM_LAYOUT = "layout"
        const val NAV_FROM_LAYOUT_BUTTON = "layout_button"
        const val NAV_FROM_LAYOUT_OVERFLOW = "layout_overflow"
        const val NAV_FROM_LAYOUT_OVERFLOW_ROOT = "layout_overflow_root"
        const val NAV_FROM_LAYOUT_ITEM = "layout_item"
        const val NAV_FROM_MAGAZINE_HEADER = "magazine_header"
        const val NAV_FROM_FIND_YOUR_PASSION = "find_your_passion"
        const val NAV_FROM_BACKGROUND = "background"
        const val NAV_FROM_SHORTCUT_ACTION = "shortcut_action"
        /**
         * Its value matches EventDataType.branch_deep_link's name, not the constant's own name.
         */
        const val NAV_FROM_BRANCH = "branch_deep_link"
        const val NAV_FROM_WIDGET = "widget"
        const val NAV_FROM_APP_LAUNCH = "app_launch"
        const val NAV_FROM_APP_ICON = "app_icon"
        const val NAV_FROM_FIRSTLAUNCH = "firstlaunch"
        const val NAV_FROM_MAGAZINE_COVER = "magazine_cover"
        const val NAV_FROM_NOTIFICATION_LIST = "notification_list"
        const val NAV_FROM_FIND_FRIENDS = "find_friends"
        /**
         * The only value here in camel case; it is stored exactly as written.
         */
        const val NAV_FROM_SECTIONLINK = "sectionLink"
        const val NAV_FROM_TOPIC_TAG = "topic_tag"
        const val NAV_FROM_BRIEFING_TOPIC_TAG = "briefing_topic_tag"
        const val NAV_FROM_SOCIAL_LOGIN = "social_login"
        const val NAV_FROM_LOGOUT = "logout"
        const val NAV_FROM_FOLLOW_BUTTON = "follow_button"
        const val NAV_FROM_STORY_BOARD = "story_board"
        const val NAV_FROM_MAGAZINE_CONTRIBUTORS = "magazine_contributors"
        const val NAV_FROM_SERVICE_CONNECT_MASTODON = "service_connect_mastodon"
        const val NAV_FROM_SERVICE_CONNECT_PIXELFED = "service_connect_pixelfed"
        const val NAV_FROM_GROUP_MAGAZINE_INVITE_ACCEPT = "group_magazine_invite_accept"
        const val NAV_FROM_GROUP_MAGAZINE_NOT_NOW = "group_magazine_not_now"
        const val NAV_FROM_GROUP_MEMBER_LIST = "group_member_list"
        const val NAV_FROM_APP_LINK = "app_link"
        const val NAV_FROM_TOPIC_PICKER = "topic_picker"
        const val NAV_FROM_FIND_FRIENDS_FLIPBOARD = "find_friends_flipboard"
        const val NAV_FROM_FIND_FRIENDS_TWITTER = "find_friends_twitter"
        const val NAV_FROM_FIND_FRIENDS_WEIBO = "find_friends_weibo"
        const val NAV_FROM_FIND_FRIENDS_CONTACTS = "find_friends_contacts"
        const val NAV_FROM_BIXBY_VIEW_MORE = "bixby_view_more"
        const val NAV_FROM_BIXBY_FLIPBOARD_LOGO = "bixby_flipboard_logo"
        const val NAV_FROM_BIXBY_HOME_FIRST_LAUNCH = "bixby_home_first_launch"
        const val NAV_FROM_BIXBY_HOME_CUSTOMIZE = "bixby_home_customize"
        const val NAV_FROM_STORY_ROUNDUP = "story_roundup"
        const val NAV_FROM_HOME_CAROUSEL = "home_carousel"
        const val NAV_FROM_EDIT_HOME = "edit_home"
        const val NAV_FROM_PACKAGE_AUTHOR = "package_author"
        const val NAV_FROM_OTHER_APP = "other_app"
        const val NAV_FROM_CONTINUE = "continue"
        const val NAV_FROM_UNKNOWN = "unknown"
        const val NAV_FROM_DEFAULT_TOC = "default_toc"
        const val NAV_FROM_CONTRIBUTOR_LIST = "contributor_list"
        const val NAV_FROM_SIMPLE_CONTENT_GUIDE = "simple_content_guide"
        const val NAV_FROM_JOIN_GROUP_PROMPT = "join_group_prompt"
        const val NAV_FROM_SIGNUP = "signup"
        const val NAV_FROM_FRANCHISE_MORE = "franchise_more"
        const val NAV_FROM_FRANCHISE_OPT_OUT = "franchise_opt_out"
        const val NAV_FROM_FAST_SECTION_SWITCHER = "fast_section_switcher"
        const val NAV_FROM_SOCIAL_CARD = "social_card"
        const val NAV_FROM_FOLLOW_DISCOVERY = "follow_discovery"
        const val NAV_FROM_SOCIAL_CARD_VIEW = "social_card_view"
        const val NAV_FROM_BRIEFING_TOP_STORIES = "briefing_top_stories"
        const val NAV_FROM_MAGAZINE_VIEW = "magazine_view"
        const val NAV_FROM_LAYOUT_END_OF_FEED = "layout_end_of_feed"
        const val NAV_FROM_FOLLOWERS_LIST = "followers_list"
        const val NAV_FROM_PERSONALIZE_SHEET = "personalize_sheet"
        const val NAV_FROM_BRIEFING_PROFILE = "briefing_profile"
        const val NAV_FROM_BRIEFING_SEARCH = "briefing_search"
        const val NAV_FROM_BRIEFING_COVER = "briefing_cover"
        const val NAV_FROM_MEDIA_NOTIFICATION = "media_notification"
        const val NAV_FROM_BRIEFING_SECTION_LINK = "briefing_section_link"
        const val NAV_FROM_BRIEFING_LAYOUT = "briefing_layout"
        const val NAV_FROM_PROFILE = "profile"
        const val NAV_FROM_SECTION_ITEM = "section_item"
        const val NAV_FROM_DISCOVERY_MODULE_GRID = "discovery_module_grid"
        const val NAV_FROM_DISCOVERY_MODULE_CAROUSEL = "discovery_module_carousel"
        const val NAV_FROM_EXTERNAL_LINK = "external_link"
        const val NAV_FROM_FLIP_COMPOSE = "flip_compose"
        const val NAV_FROM_NGL_CAROUSEL = "ngl_carousel"
        const val NAV_FROM_INVITE = "invite"
        const val NAV_FROM_EMAIL = "email"
        const val NAV_FROM_COMPLETE_PROFILE_MODAL = "complete_profile_modal"
        const val NAV_FROM_BRIEFING_TOC = "briefing_toc"
        const val NAV_FROM_BOARDS = "boards"
        const val NAV_FROM_PUSH_NOTIFICATION = "push_notification"
        const val NAV_FROM_BRIEFING_PUSH_NOTIFICATION = "briefing_push_notification"
        const val NAV_FROM_BRIEFING_TOPIC_CARD = "briefing_topic_card"
        const val NAV_FROM_ABOUT = "about"
        const val NAV_FROM_SIGNIN = "signin"
        const val NAV_FROM_LOGIN_LINK = "login_link"
        const val NAV_FROM_SETTINGS = "settings"
        const val NAV_FROM_SYSTEM_SETTINGS = "system_settings"
        const val NAV_FROM_FLIPBOARD_TV_HOME = "flipboard_tv_home"
        const val NAV_FROM_SNACKBAR = "snackbar"
        const val NAV_FROM_SUBTAB = "subtab"
        const val NAV_FROM_PROFILE_ICON_BUTTON = "profile_icon_button"
        const val NAV_FROM_LOCAL_PROMPT = "local_prompt"
        const val NAV_FROM_BRIEFING_READ_MORE = "briefing_read_more"
        const val NAV_FROM_MEDIA_PLAYER = "media_player"
        const val NAV_FROM_REMINDER_NOTIFICATION = "reminder_notification"
        const val NAV_FROM_STARTUP = "startup"
        const val NAV_FROM_FLIPBOARD_DATA_LIB = "flipboard_data_lib"
        const val NAV_FROM_PAGEBOX = "pagebox"
        const val NAV_FROM_ENDCARD = "endcard"
        const val NAV_FROM_ADVERTISEMENT = "advertisement"

        /**
         * A single shared pool; every event is stored and acquired under the UsageEvent class key.
         */
        private val recycleBin: Bin<Class<*>> = Bin(1, 15)

        /**
         * Takes its product type from usageManager, so the manager must already be assigned.
         */
        @JvmStatic
        fun create(eventAction: EventAction, eventCategory: EventCategory): UsageEvent {
            return create(eventAction, eventCategory, usageManager.productType)
        }

        fun create(eventAction: EventAction, eventCategory: EventCategory, navFrom: String): UsageEvent {
            val usageEvent = create(eventAction, eventCategory)
            usageEvent[CommonEventData.nav_from] = navFrom
            return usageEvent
        }

        /**
         * The factory that the other create overloads call; it sets all three identifying fields
         * on every path.
         */
        @JvmStatic
        fun create(
            eventAction: EventAction,
            eventCategory: EventCategory,
            productType: ProductType
        ): UsageEvent {
            // A null result means the pool had nothing to give, and a fresh instance is built
            // below.
            var usageEvent = recycleBin.acquire(
                UsageEvent::class.java, UsageEvent::class.java
            )
            // A brand-new instance has not gone through onRemoveFromBin, so its map and Properties
            // are created here; without them, set would drop all data.
            if (usageEvent == null) {
                usageEvent = UsageEvent()
                usageEvent.event_data = ArrayMap()
                usageEvent.properties = Properties(usageManager)
            }
            // These writes always happen, so a reused instance never keeps the category, action or
            // product type of its previous event.
            usageEvent.prod_type = productType
            usageEvent.event_category = eventCategory
            usageEvent.event_action = eventAction
            return usageEvent
        }

        /**
         * Returns each event to the pool without clearing it; the reset happens when the Bin hands
         * the instance out again. A caller must not touch an event after passing it here, because
         * a later create can return and reset that same object.
         */
        fun recycle(usageEvents: List<UsageEvent>) {
            for (it in usageEvents) {
                recycleBin.release(UsageEvent::class.java, it)
            }
        }
    }
}
