package flipboard.model;

import java.util.List;

/**
 * The spotlight carousel of the content guide, paging through the sections that have a brick.
 */
public class CarouselCard extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return 14;
    }
}
