/*
 * Holds a feed item's position within a franchise group plus title strings, and converts them to
 * and from a Bundle. toBundle stores only the item's ID and section ID. fromBundle looks the item
 * up again in the current user's section and returns null when the section or item is not found.
 */
package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class FranchisePageArgs {
    public final FeedItem item;
    /**
     * -1 marks a position that has not been set.
     */
    public int pageInFranchise = -1;
    public int totalPagesInFranchise = -1;
    String remoteId;
    String title;
    public String footerTitle;

    public FranchisePageArgs(FeedItem item) {
        this.item = item;
    }

    public static FranchisePageArgs fromBundle(Bundle b) {
        String sectionId = b.getString("franchiseGroupItemSectionId");
        Section s = FlipboardManager.getInstance().getCurrentUser().getSection(sectionId);
        if (s != null) {
            String itemId = b.getString("franchiseGroupItemId");
            FeedItem item = s.findItemByIdOrDefault(itemId);
            if (item != null) {
                FranchisePageArgs args = new FranchisePageArgs(item);
                // Bundle.getInt returns 0 for a missing key, so an absent position reads as 0
                // rather than -1.
                args.pageInFranchise = b.getInt("pageInFranchise");
                args.totalPagesInFranchise = b.getInt("totalPagesInFranchise");
                args.remoteId = b.getString("remoteid");
                args.title = b.getString("title");
                args.footerTitle = b.getString("footerTitle");
                return args;
            }
        }
        return null;
    }

    public Bundle toBundle() {
        Bundle args = new Bundle();
        // These keys must match the ones fromBundle reads, or the item can't be found again.
        args.putString("franchiseGroupItemId", item.getId());
        args.putString("franchiseGroupItemSectionId", item.getSectionID());
        args.putString("title", title);
        args.putString("footerTitle", footerTitle);
        args.putString("remoteid", remoteId);
        args.putInt("pageInFranchise", pageInFranchise);
        args.putInt("totalPagesInFranchise", totalPagesInFranchise);
        return args;
    }
}
