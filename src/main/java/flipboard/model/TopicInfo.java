package flipboard.model;

import json.BaseModel;

/**
 * A topic or magazine as the topic pickers and boards show it: a section reference with a title,
 * a tile and whether the user picked it. The subsections of a board are TopicInfos too.
 */
public class TopicInfo extends BaseModel {
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_QUASI_TOPIC = "quasiTopic";

    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    public String socialId;
    public String description;
    public Image tileImage;
    /**
     * Display name of the author (magazines).
     */
    public String author;
    /**
     * "none" when the topic offers no personalization.
     */
    public String customizationType;
    public transient boolean isSelected;
    /** The topics a board is made of, when this is a board. */
    public java.util.List<TopicInfo> subsections;
    /** How many users follow it. */
    public int followers;
    /** The follower count as shown, e.g. "1.2K"; set by the client. */
    public transient String followersFormatted;
    /** The server suggests starting with this topic selected (board customization). */
    public boolean preselect;

    public TopicInfo() {
    }

    public TopicInfo(String remoteid, String title, boolean isSelected) {
        this.remoteid = remoteid;
        this.title = title;
        this.isSelected = isSelected;
    }

    public TopicInfo(FeedSection section) {
        remoteid = section.remoteid;
        title = section.title;
        feedType = section.feedType;
        service = section.service;
        socialId = section.socialId;
        description = section.description;
        tileImage = section.tileImage != null ? section.tileImage : section.image;
        author = section.authorDisplayName;
    }

    public TopicInfo(TocSection tocSection) {
        remoteid = tocSection.remoteid;
        title = tocSection.title;
        feedType = tocSection.feedType;
        service = tocSection.service;
        description = tocSection.description;
        tileImage = tocSection.image;
    }

    public boolean isTopic() {
        return FEED_TYPE_TOPIC.equals(feedType);
    }

    /**
     * A picker entry that stands for a search rather than for one topic.
     */
    public boolean isQuasiTopic() {
        return FEED_TYPE_QUASI_TOPIC.equals(feedType);
    }
}
