/*
 * Defines, inside a companion object, the fallback item size and the enum naming every kind of
 * package row, from feed headers and item cards to ads, hidden items and the see-more row.
 */
package app.feed

import app.feed.item.Item2

/**
 * The view types package items are laid out with, and the size an item gets when its layout names
 * none.
 */
class PackageLayout {
    companion object {
        /**
         * GenericPackageItem.viewTypeFor uses this for an Undefined size, so such cards render as
         * ITEM_POST_LARGE.
         */
        val defaultItemSize = Item2.Size.Large

        /**
         * Ordinals double as RecyclerView view type ids.
         */
        enum class ViewType {
            /**
             * Since ids come from ordinals, DIVIDER is 0, and adding, removing or reordering an
             * entry shifts the id of every entry after it.
             */
            DIVIDER,
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PACKAGE_CONDENSED,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TOPIC,
            FEED_HEADER_COMMUNITY,
            FEED_HEADER_TODAY,
            FEED_ACTIONS,
            FRANCHISE_CAROUSEL,
            FRANCHISE_SINGLE,
            GROUP_HEADER,
            ITEM_HOME_CAROUSEL_COVER,
            ITEM_INTRO,
            ITEM_SECTION,
            ITEM_SECTION_STORYBOARD,
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,
            ITEM_STATUS_COMPOSE,
            ITEM_VIDEO_SMALL,
            ITEM_VIDEO_MEDIUM,
            ITEM_IMAGE,
            ITEM_IMAGE_FULL_PAGE,
            RECOMMENDED_MAGAZINES_CARD,
            RECOMMENDED_TOPICS_CARD,
            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_SHADOW,
            AD_NO_AD,
            SPONSOR_HEADER,
            HIDDEN_ITEM,
            SEE_MORE,
        }
    }
}
