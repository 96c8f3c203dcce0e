package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import res.ViewIds;

/**
 * A service's page of sections: its toolbar above a list fed by {@link #adapter}, or a message
 * in place of the list when there is nothing to show.
 */
public class ContentDrawerView extends LinearLayout {
    public ContentDrawerAdapter2 adapter;
    private ListView listView;
    private TextView messageView;
    private String pageKey;

    public ContentDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = findViewById(ViewIds.list_view);
        adapter = new ContentDrawerAdapter2((FlipboardActivity) getContext(), null, null, false);
        listView.setAdapter(adapter);
        messageView = new TextView(getContext());
        messageView.setVisibility(GONE);
        addView(messageView);
    }

    /** The key of the page the list shows, as the server returned it. */
    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public String getPageKey() {
        return pageKey;
    }

    /** Shows the message resId instead of the list; with keepList the list stays shown as well. */
    public void showMessage(int resId, boolean keepList) {
        messageView.setText(resId);
        messageView.setVisibility(VISIBLE);
        listView.setVisibility(keepList ? VISIBLE : GONE);
    }
}
