package flipboard.service;

import android.net.Uri;

import java.util.List;

import flipboard.model.AdHints;
import flipboard.model.Author;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.Image;
import flipboard.model.Note;
import flipboard.model.TocSection;
import json.BaseModel;

/**
 * A section of Flipboard the user can open or follow: a magazine, topic, board, profile,
 * community or one of the service feeds. It is identified by its remote id; {@link #getTocSection()}
 * holds what the user's table of contents stores about it, and {@link #meta} what the server sent
 * about it with its feed.
 * <p>
 * This first part holds the identity, the table-of-contents entry, the metadata and the checks on
 * them; the items, paging state, follow state and events come with the classes they need.
 */
public class Section {
    public static final String COVER_STORIES_ID = "auth/flipboard/coverstories";
    public static final String NOTIFICATIONS_PATH = "auth/flipboard/curator/notifications";
    private static final String USER_PATH_PREFIX = "flipboard/user%2F";

    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_BOARD = "board";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_COMMUNITY = "community";

    private TocSection tocSection;
    public final Meta meta = new Meta();

    /**
     * What the server tells about a section along with its feed (the "metadata" of a section
     * feed), kept with the section.
     */
    public static class Meta extends BaseModel {
        public String authorDisplayName;
        public String authorUsername;
        public String authorDescription;
        public Image authorImage;
        public String sourceURL;
        public String magazineTarget;
        public String joinTarget;
        public boolean magazineContributorsCanInviteOthers;
        public boolean dynamicFeed;
        public boolean isMember;
        public boolean canShare = true;
        public boolean videoIcon;
        public boolean numbered;
        public AdHints adHints;
        public Note reason;
        public Note reasonSimple;
        public Image mastheadLogoLight;
        public Image mastheadLogoDark;
        public Image mastHeadAvatarLight;
        public Author sponsoredAuthor;
        public FeedSectionLink profileSectionLink;
        public String briefingSectionImageUrl;
        /**
         * Remote id of the topic a board was built around.
         */
        public String rootTopic;
        public List<String> selectedShareTargets;
        public long lastShownFollowDiscoveryTimeMillis;
        /**
         * Set when the metadata changed and needs saving.
         */
        public transient boolean modified;

        public AdHints getAdHints() {
            return adHints;
        }

        public String getRootTopic() {
            return rootTopic;
        }

        public FeedSectionLink getProfileSectionLink() {
            return profileSectionLink;
        }

        public String getMagazineTarget() {
            return magazineTarget;
        }

        public boolean getVideoIcon() {
            return videoIcon;
        }

        public Author getSponsoredAuthor() {
            return sponsoredAuthor;
        }

        public void setAuthorDisplayName(String authorDisplayName) {
            this.authorDisplayName = authorDisplayName;
        }

        public void setModified(boolean modified) {
            this.modified = modified;
        }
    }

    /**
     * Progress of a section update, as section listeners hear it.
     */
    public enum UpdateState {
        IN_PROGRESS, END_UPDATE, EXCEPTION
    }

    public Section(TocSection tocSection) {
        this.tocSection = tocSection;
    }

    public Section(String remoteId, String feedType, String title, String service, String imageURL, boolean isPrivate) {
        tocSection = new TocSection(remoteId);
        tocSection.feedType = feedType;
        tocSection.title = title;
        tocSection.service = service;
        tocSection.imageURL = imageURL;
        tocSection._private = isPrivate;
    }

    public Section(FeedSectionLink link) {
        this(link.remoteid, link.feedType, link.title, link.service, link.imageURL, link._private);
        tocSection.description = link.description;
        tocSection.userid = link.userID;
        tocSection.image = link.image;
        meta.authorDisplayName = link.authorDisplayName;
        meta.authorUsername = link.authorUsername;
        meta.authorImage = link.authorImage;
        meta.sourceURL = link.sourceURL;
    }

    public Section(FirstRunSection firstRunSection, String title) {
        this(firstRunSection.remoteid, firstRunSection.feedType, title, "flipboard", firstRunSection.imageURL, false);
    }

    public TocSection getTocSection() {
        return tocSection;
    }

    /**
     * The table-of-contents entry, for a caller that changes it.
     */
    public TocSection getTocSectionForEdit() {
        return tocSection;
    }

    public Meta getMeta() {
        return meta;
    }

    public Meta getSectionMeta() {
        return meta;
    }

    public String getRemoteId() {
        return tocSection.remoteid;
    }

    public String getTitle() {
        return tocSection.title;
    }

    public void setTitle(String title) {
        tocSection.title = title;
    }

    public String getFeedType() {
        return tocSection.feedType;
    }

    public String getService() {
        return tocSection.service;
    }

    public String getImageUrl() {
        return tocSection.imageURL;
    }

    public Image getTileImage() {
        return tocSection.image;
    }

    public boolean isPrivate() {
        return tocSection._private;
    }

    public String getBoardId() {
        return tocSection.boardId;
    }

    /**
     * The user id of the section's owner, when the server named one.
     */
    public String getUserId() {
        return tocSection.userid;
    }

    public String getAuthorDisplayName() {
        return meta.authorDisplayName;
    }

    public String getAuthorName() {
        return meta.authorDisplayName;
    }

    public boolean isType(String feedType) {
        return feedType.equals(tocSection.feedType);
    }

    public boolean isMagazine() {
        return isType(FEED_TYPE_MAGAZINE);
    }

    public boolean isTopic() {
        return isType(FEED_TYPE_TOPIC);
    }

    public boolean isBoard() {
        return isType(FEED_TYPE_BOARD);
    }

    public boolean isProfile() {
        return isType(FEED_TYPE_PROFILE);
    }

    public boolean isCommunity() {
        return isType(FEED_TYPE_COMMUNITY);
    }

    /**
     * A board the user put together without a topic at its root.
     */
    public boolean isBoardWithoutRoot() {
        return isBoard() && meta.rootTopic == null && tocSection.rootTopic == null;
    }

    public boolean isCoverStories() {
        return isSameRemoteId(COVER_STORIES_ID, getRemoteId());
    }

    public boolean isSameSection(Section other) {
        return other != null && isSameRemoteId(getRemoteId(), other.getRemoteId());
    }

    public boolean matchesLink(FeedSectionLink link) {
        return link != null && isSameRemoteId(getRemoteId(), link.remoteid);
    }

    /**
     * Remote ids name the same section when they are equal once the "auth/" prefix of signed-in
     * feeds is dropped and percent-escapes are decoded: "auth/flipboard/coverstories" is
     * "flipboard/coverstories", and "flipboard/user%2F42" is "flipboard/user/42". Null matches
     * nothing.
     */
    public static boolean isSameRemoteId(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        return first.equals(second) || normalizeRemoteId(first).equals(normalizeRemoteId(second));
    }

    public static boolean matchesRemoteId(String first, String second) {
        return isSameRemoteId(first, second);
    }

    /**
     * Topic ids compare like remote ids, ignoring case ("Travel" and "travel" are one topic).
     */
    public static boolean topicIdsMatch(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        return normalizeRemoteId(first).equalsIgnoreCase(normalizeRemoteId(second));
    }

    private static String normalizeRemoteId(String remoteId) {
        String id = remoteId.startsWith("auth/") ? remoteId.substring("auth/".length()) : remoteId;
        return Uri.decode(id);
    }

    /**
     * The remote id of a user's profile section.
     */
    public static String remoteIdForUser(String userId) {
        return USER_PATH_PREFIX + userId;
    }

    public static String remoteIdOf(String userId) {
        return remoteIdForUser(userId);
    }

    public static Section forUserId(String userId) {
        return new Section(remoteIdForUser(userId), FEED_TYPE_PROFILE, null, "flipboard", null, false);
    }

    @Override
    public String toString() {
        return "Section[" + getRemoteId() + ": " + getTitle() + "]";
    }
}
