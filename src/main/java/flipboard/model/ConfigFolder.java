package flipboard.model;

import java.util.List;

/**
 * A folder of the content guide: a group of sections under a title.
 */
public class ConfigFolder extends ContentDrawerListItemBase {
    public String groupid;
    public String remoteid;
    public List<ConfigSection> sections;

    public boolean isGroup(String groupId) {
        return groupId.equals(groupid);
    }

    @Override
    public int getItemType() {
        return 2;
    }
}
