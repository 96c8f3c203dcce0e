package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import app.commentary3.ReplyHandler;
import flipboard.model.MentionLink;

/**
 * Text field for a comment or a flip caption that can mention users: each mention is a user id
 * tied to the span of text that names them.
 */
public class FLMentionEditText extends FLEditText {
    private final List<MentionLink> mentions = new ArrayList<>();
    private Activity activity;
    private String service;
    private ReplyHandler replyHandler;

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Mentions are looked up on service; replyHandler (may be null) adds the authors of the thread being replied to. */
    public void setupMentions(Activity activity, String service, ReplyHandler replyHandler) {
        this.activity = activity;
        this.service = service;
        this.replyHandler = replyHandler;
    }

    public void bind(Activity activity, String service, ReplyHandler replyHandler) {
        setupMentions(activity, service, replyHandler);
    }

    /** Mentions userId over the text from start to end (exclusive). */
    public void addMention(String userId, int start, int end) {
        mentions.add(new MentionLink(userId, new int[]{start, end - start}));
    }

    /** The mentions whose text is still within the field. */
    public List<MentionLink> getMentions() {
        List<MentionLink> inText = new ArrayList<>();
        int length = getText() == null ? 0 : getText().length();
        for (MentionLink mention : mentions) {
            if (mention.textLoc[0] + mention.textLoc[1] <= length) {
                inText.add(mention);
            }
        }
        return inText;
    }

    /** The text without leading and trailing white space. */
    public String getStrippedText() {
        return getText() == null ? "" : getText().toString().trim();
    }

    /** Forgets the mentions, as before a new comment. */
    public void reset() {
        mentions.clear();
    }
}
