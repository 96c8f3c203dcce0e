/*
 * Base card view that inflates the feed card layout into itself and caches its title, subtitle,
 * media, button and image children. Clicks on the media and the button go to the subclass's
 * onClick. Subclasses draw the card in updateViews, which runs each time setItem stores a new
 * item.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import res.LayoutIds;
import res.ViewIds;

public abstract class FeedCardView<E> extends FrameLayout implements View.OnClickListener {
    protected E item;

    protected FLTextView titleView;
    protected FLTextView subtitleView;
    protected FLMediaView mediaView;
    protected FLButton actionButton;
    protected ImageView imageView;

    public FeedCardView(Context context) {
        this(context, null);
    }

    public FeedCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        // The layout is attached to this view, so the lookups below find its children.
        inflate(getContext(), LayoutIds.feed_card, this);

        titleView = (FLTextView) findViewById(ViewIds.feed_card_title);
        subtitleView = (FLTextView) findViewById(ViewIds.feed_card_subtitle);
        mediaView = (FLMediaView) findViewById(ViewIds.feed_card_media);
        actionButton = (FLButton) findViewById(ViewIds.feed_card_button);
        imageView = (ImageView) findViewById(ViewIds.feed_card_image);


        // Only the media view and the button get this listener; the title, subtitle and image do
        // not.
        mediaView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    /**
     * updateViews runs right after the assignment, so subclasses can always read the new item
     * there.
     */
    public void setItem(E item) {
        this.item = item;
        updateViews();
    }

    protected abstract void updateViews();
}
