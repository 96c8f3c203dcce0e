package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A page (item view) shown in a section: it holds one feed item, is bound to a section and gives
 * back the view that shows it.
 */
public interface CarouselPage {

    FeedItem getItem();

    View getView();

    void bind(Section previousSection, Section section, FeedItem item);

    /** Offsets the content by {@code offset} pixels (for a header drawn over it); false if it can't. */
    default boolean setTopOffset(int offset) {
        return false;
    }

    /** Whether a divider is drawn after the page at {@code index}. */
    default boolean isDividerAfter(int index) {
        return true;
    }

    /** Whether the page's view may be reused for another item. */
    default boolean isRecycled() {
        return true;
    }
}
