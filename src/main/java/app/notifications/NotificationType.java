/*
 * Holds the string values a notification item's type is compared against. The private constructor
 * keeps the class from being instantiated, so it serves only as a namespace for these constants.
 * Matching is by exact string, so case matters, as with "followYou".
 */
package app.notifications;

/**
 * The notificationType values the server sends on notification items.
 */
public final class NotificationType {
    public static final String TYPE_ADD = "add";
    public static final String TYPE_LIKE = "like";
    public static final String TYPE_RETWEET = "retweet";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_FOLLOW = "follow";
    public static final String TYPE_FOLLOW_YOU = "followYou";
    public static final String TYPE_INVITE_ACCEPT = "inviteAccept";
    public static final String TYPE_ACCEPTED_YOUR_INVITE = "acceptedYourInvite";
    public static final String MILESTONE = "milestone";
    public static final String STATS = "stats";

    private NotificationType() {
    }
}
