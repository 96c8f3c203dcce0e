/*
 * Holds one feed section's metadata as received: identifiers, author details, images, flags and
 * subsection topics. The only behavior is getImage, which returns the main image's URL or null.
 */
package flipboard.model;

import java.util.List;

import od.JsonName;

public class FeedSection  {
    public String title;
    public String description;
    public String contentService;
    public String remoteid;
    public String boardId;
    public boolean enumerated;
    public String feedType;
    public String type;
    public String socialId;
    public String flipboard;
    public Author author;
    public String authorUsername;
    public String authorDisplayName;
    public String authorDescription;
    public Image authorImage;
    public String service;
    public String sourceURL;
    public String userid;
    public String partnerId;
    public String todayFeed;
    public boolean videoIcon;
    public boolean dynamicFeed;
    public Image image;
    public Image tileImage;
    public Image brick;
    public Note reason;
    public Note reasonSimple;
    /**
     * The flags canAddToFlipboard and canShare start true, isMember starts false and proximityRank
     * starts at -1; each keeps that value unless it is assigned.
     */
    public boolean canAddToFlipboard = true;
    public String verifiedType;
    public boolean canShare = true;
    public boolean isMember = false;
    public int proximityRank = -1;
    public AdHints adhints;
    public int followers;
    public String inviteMessage;
    public int itemCount;
    public boolean magazineBellNotificationsEnabled;
    public String magazineVisibility;
    public String campaignTarget;
    public String magazineTarget;
    public boolean magazineContributorsCanInviteOthers;
    public String noContentDisplayStyle;
    public String joinTarget;
    public List<TopicInfo> subsections;
    public boolean isBlockingAuthor;

    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image mastheadAvatarImageLight;

    public Author sponsoredAuthor;

    /**
     * The field is named _private because private is a Java keyword; the annotation carries the
     * name "private".
     */
    @JsonName("private")
    public boolean _private;

    public String getImage() {
        // Null when no image is set, so callers need not check image themselves.
        return image != null ? image.getImage() : null;
    }

    /** The sections that link to this contributor (its profile first). */
    public List<FeedSectionLink> sectionLinks;
}
