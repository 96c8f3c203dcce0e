package referrers;

import android.net.Uri;

import app.feed.item.BaseItem;

/**
 * Referer header values for pages the app's web views load: flipboard.com, naming the page the
 * user came from as its url parameter.
 */
public final class ReferrerBuilder {
    private static final String FLIPBOARD = "https://flipboard.com/";

    private ReferrerBuilder() {
    }

    /** For a page opened from an item: the item's source URL. */
    public static String forItem(BaseItem<?> item) {
        return forUrl(item.getSourceUrl());
    }

    /** For a page opened from a URL; a null URL gives plain flipboard.com. */
    public static String forUrl(String url) {
        return url == null ? FLIPBOARD : FLIPBOARD + "?url=" + Uri.encode(url);
    }
}
