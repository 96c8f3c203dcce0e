package flipboard.model;

/**
 * A section the app's configuration lists in the content guide and on the spotlight carousel:
 * what to show for it (title, image, subhead it is grouped under, author) and the section it
 * opens.
 */
public class ConfigSection extends ContentDrawerListItemSection {
    public String feedType;
    /**
     * The heading the guide groups the section under; empty for top stories.
     */
    public String subhead;
    public Author author;
    public boolean videoIcon;
    public Image image;
    public String userid;
    /**
     * Set when the section is drawn as an image card.
     */
    public ConfigBrick brick;

    /**
     * Sections are entries of type 4 in the content drawer.
     */
    @Override
    public int getItemType() {
        return 4;
    }

    /**
     * Whether the section is listed under this subhead ("" for top stories).
     */
    public boolean isInSubheadGroup(String subhead) {
        return subhead != null && subhead.equals(this.subhead);
    }
}
