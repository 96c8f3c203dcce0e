package common;

import flipboard.model.FeedItem;

/**
 * Text the app offers when the user shares or comments on an item.
 */
public final class ShareTextHelper {
    private ShareTextHelper() {
    }

    /** The item's title, else its plain text; empty when it has neither. */
    public static String getDefaultShareText(FeedItem item) {
        String text = item.getTitle() != null ? item.getTitle() : item.getPlainText();
        return text != null ? text : "";
    }
}
