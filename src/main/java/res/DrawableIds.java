package res;

/** The app's drawable resources, as aapt makes them from src/main/res. */
public final class DrawableIds extends R.drawable {
    private DrawableIds() {
    }
    public static final int DefaultAuthor = R.drawable.default_author;
    public static final int TweetAttributionIcon = R.drawable.tweet_attribution_icon;
    public static final int YouTubeAttributionIcon = R.drawable.you_tube_attribution_icon;
    public static final int imagePlaceholder = R.drawable.image_placeholder;
    public static final int likeFilled = R.drawable.like_filled;
    public static final int likeOutline = R.drawable.like_outline;
    /** Flipboard TV table of contents close icon (flipboard.tv). */
    public static final int TOC_ICON = tv_toc_icon;
    /** Contributors list, JSON explorer, comments, compose and video screens (inject). */
    public static final int allSectionsIcon = R.drawable.all_sections_icon;
    public static final int avatarPlaceholder = R.drawable.avatar_placeholder;
    public static final int itemBackground = R.drawable.contributor_item_background;
}
