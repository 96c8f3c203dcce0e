package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import app.commentary3.CommentsAdapter;
import app.commentary3.ReplyHandler;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The comments on an item: a preview line of the item (tap opens it) above the list of comment
 * threads, fetched from the server on setup and on reload.
 */
public class CommentsView extends FrameLayout {
    /** The draft comment kept while the comments screen is away, for the item it was written on. */
    public static class CommentCache {
        private final FeedItem item;
        private final String text;
        private final FeedItem replyItem;

        public CommentCache(FeedItem item, String text, FeedItem replyItem) {
            this.item = item;
            this.text = text;
            this.replyItem = replyItem;
        }

        public FeedItem getItem() {
            return item;
        }

        public String getText() {
            return text;
        }

        public FeedItem getReplyItem() {
            return replyItem;
        }
    }

    private static CommentCache commentCache;

    public static CommentCache getCommentCache() {
        return commentCache;
    }

    public static void setCommentCache(CommentCache cache) {
        commentCache = cache;
    }

    private final TextView previewView;
    private final RecyclerView listView;
    private Section section;
    private FeedItem item;
    private ReplyHandler replyHandler;
    private String fromUser;

    public CommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewView = new TextView(context);
        previewView.setVisibility(GONE);
        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        addView(listView);
        addView(previewView);
    }

    /** Shows the comments on item; with showPreview the item's title shows above them. */
    public void setup(Section section, FeedItem item, String fromUser, ReplyHandler replyHandler, boolean showPreview) {
        this.section = section;
        this.item = item;
        this.fromUser = fromUser;
        this.replyHandler = replyHandler;
        replyHandler.setReplyToThread(item);
        previewView.setText(item.getTitle());
        previewView.setVisibility(showPreview ? VISIBLE : GONE);
        reload(fromUser);
    }

    public void setPreviewClickListener(View.OnClickListener listener) {
        previewView.setOnClickListener(listener);
    }

    /** After the user's comment went through, the list is fetched again so it shows. */
    public void setCommentPosted(boolean posted, String referrer) {
        if (posted) {
            reload(referrer);
        }
    }

    /** Fetches the item's comments again; referrer names the user whose comments are brought forward. */
    public void reload(final String referrer) {
        FlipboardManager.getInstance2().getFlapClient().getApi()
                .getCommentary(Collections.singletonList(item.getSocialActivityId()), false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> showComments(result, referrer), error -> {
                });
    }

    private void showComments(CommentaryResult<FeedItem> result, String referrer) {
        listView.setAdapter(new CommentsAdapter(this, getContext(), section, item, result.getItems(), replyHandler, referrer));
    }
}
