package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * The text block of an item card: the item's title above its attribution line (publisher, author
 * and the time since it was posted).
 */
public class ItemInfoView extends LinearLayout {
    private final TextView titleView;
    private final TextView attributionView;

    public ItemInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        attributionView = new TextView(context);
        addView(titleView);
        addView(attributionView);
    }

    public void setItem(Section section, FeedItem item) {
        titleView.setText(item.getTitle());
        attributionView.setText(AvatarDrawables.createAttributionText(getContext(), section, item,
                attributionView.getCurrentTextColor(), true, true, true));
    }
}
