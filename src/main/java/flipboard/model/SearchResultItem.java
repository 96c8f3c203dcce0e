package flipboard.model;

/**
 * One result of a search: a section (topic, magazine, profile, ...) the user can open, as the
 * search and mention lists show it.
 */
public class SearchResultItem extends ContentDrawerListItemSection {
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_BOARD = "board";

    /**
     * Kind of section the result leads to (one of the FEED_TYPE_ values).
     */
    public String feedType;
    /**
     * User id of the result's owner, for profiles and magazines.
     */
    public String userid;
    /**
     * Category of results the item was listed under.
     */
    public String categoryTitle;

    /**
     * Search results are section entries of the drawer.
     */
    @Override
    public int getItemType() {
        return 4;
    }
}
