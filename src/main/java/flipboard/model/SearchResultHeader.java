package flipboard.model;

/**
 * A header row above a group of search results: the top results (shown with their service's
 * icon) or one more category of results.
 */
public class SearchResultHeader extends ContentDrawerListItemBase {
    public enum HeaderType {
        Top, Category
    }

    public HeaderType type;
    /** The service whose icon the top results' header shows. */
    public String service;
    /** The category the results belong to; a title that starts with it shows without it. */
    public String categoryList = "";

    public SearchResultHeader(String title, HeaderType type, String service) {
        this.title = title;
        this.type = type;
        this.service = service;
    }

    @Override
    public int getItemType() {
        return 12;
    }
}
