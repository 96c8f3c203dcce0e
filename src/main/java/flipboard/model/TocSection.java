package flipboard.model;

import java.util.List;

import json.BaseModel;
import od.JsonName;

/**
 * A section as the user's table of contents stores it (the "tocSections" of the user state, and
 * the boards the server returns): what is needed to open and follow it again.
 */
public class TocSection extends BaseModel {
    public String remoteid;
    public String title;
    public String description;
    public String service;
    public String feedType;
    public String imageURL;
    public Image image;
    public String userid;
    public String boardId;
    /**
     * Topic a board was built around; null for boards without one.
     */
    public TopicInfo rootTopic;
    public List<TopicInfo> subsections;
    /**
     * Board version, sent back with every edit of the board.
     */
    public int version;
    public String fromUserId;
    public boolean fromInvite;

    /**
     * Mapped to the JSON key "private", which cannot be a field name because it is a Java keyword.
     */
    @JsonName("private")
    public boolean _private;
    /**
     * Whether the user follows the author this section is about (profile sections).
     */
    public boolean isFollowingAuthor;

    public TocSection() {
    }

    public TocSection(String remoteid) {
        this.remoteid = remoteid;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setFromInvite(boolean fromInvite) {
        this.fromInvite = fromInvite;
    }

    public boolean isFollowingAuthor() {
        return isFollowingAuthor;
    }

    public void setFollowingAuthor(boolean followingAuthor) {
        this.isFollowingAuthor = followingAuthor;
    }
    /** Set when the section was built from a favorite that has its own today feed. */
    public boolean todayFeed;
    /** How the board orders its feed; null when the server sent none. */
    public BoardRanking ranking;
    /** Topics the user excluded from the board. */
    public java.util.List<TopicInfo> excludedSubsections;
    /** The item density this section overrides the user's with (smartDensity, highDensity, lowDensity); null follows the user's. */
    public String prominenceOverrideType;

    public String getProminenceOverrideType() {
        return prominenceOverrideType;
    }

    public void setProminenceOverrideType(String prominenceOverrideType) {
        this.prominenceOverrideType = prominenceOverrideType;
    }
}
