package flipboard.model;

/**
 * A header row of the content drawer. The category tells which group it heads (the account
 * category shows the user's account name instead of the title).
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public String category;

    public ContentDrawerListItemHeader(String title, String category) {
        this.title = title;
        this.category = category;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
