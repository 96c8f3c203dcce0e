package flipboard.model;

/**
 * The header row that shows the current edition and switches editions when tapped.
 */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemBase {
    public final GuideSwitch guideSwitcherItem;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitcherItem) {
        this.guideSwitcherItem = guideSwitcherItem;
    }

    @Override
    public int getItemType() {
        return 13;
    }
}
