package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of a service's section list (ServiceDrawerFragment): a "feed" that opens a section, or
 * a "folder" whose entries come along in items or are fetched by pageKey.
 */
public class SectionListItem extends ContentDrawerListItemSection {
    public String type;
    public String pageKey;
    public List<SectionListItem> items;

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return items == null ? null : new ArrayList<ContentDrawerListItem>(items);
    }

    @Override
    public int getItemType() {
        return 2;
    }
}
