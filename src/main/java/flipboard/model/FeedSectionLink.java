/*
 * Describes a link to a section, such as a magazine, profile or topic. It offers null-safe type
 * checks against the TYPE constants and an equality rule based on type and remote id. getImage
 * prefers the direct imageURL over the nested Image. The Type annotation limits, at source level
 * only, which strings can be passed to isType.
 */
package flipboard.model;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import od.JsonName;

import json.BaseModel;

public class FeedSectionLink extends BaseModel {
    public String title;
    public String subhead;
    public String description;
    public boolean inReplyToAuthor;
    public String remoteid;
    public String service;
    public String sourceURL;
    public String linkType;
    public String imageURL;
    public String userID;
    public String feedType;
    public String verifiedType;
    public String referringText;
    /**
     * Paired with referringText; holds the location of the relevant text, stored as given.
     */
    public int[] referringTextLoc;
    public String authorDisplayName;
    public String authorUsername; // @username
    public String topicTag;
    public String shortSummary;

    public String type; // "magazine", "profile", "topic", "subsection", etc.
    public String username;
    public boolean canAddToFlipboard = true;
    public boolean isFollowingAuthor;
    public Image image;
    public Image authorImage;

    public String getImage() {
        // A direct imageURL wins over the nested image; null is returned when both are missing.
        if (imageURL != null) {
            return imageURL;
        }
        if (image != null) {
            return image.getImage();
        }
        return null;
    }

    @JsonName("private")
    public boolean _private;

    public boolean isMagazine() {
        return isType(TYPE_MAGAZINE);
    }

    public boolean isProfile() {
        return isType(TYPE_PROFILE);
    }

    public boolean isTopic() {
        return isType(TYPE_TOPIC);
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }

    /**
     * Null-safe: a link whose type was never set matches no constant.
     */
    public boolean isType(@Type String type) {
        return this.type != null && this.type.equals(type);
    }

    /**
     * Source retention only, so this applies to lint checks and is absent at runtime;
     * TYPE_COMMUNITY and TYPE_LINK are allowed here too.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TYPE_MAGAZINE, TYPE_PROFILE, TYPE_BOARD, TYPE_TOPIC, TYPE_SUBSECTION, TYPE_AUTHOR, TYPE_TEXT_LINK, TYPE_MORE_STORIES, TYPE_MORE_STORIES_USER, TYPE_COMMUNITY, TYPE_LINK})
    public @interface Type {}

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FeedSectionLink)) {
            return false;
        }
        FeedSectionLink other = (FeedSectionLink) obj;
        // Equal only when this link's type and remoteid are non-null and match the other's
        // case-insensitively. Example: magazine/ABC equals MAGAZINE/abc, but a link with a null
        // remoteid is never equal to another instance.
        return type == null || remoteid == null || !type.equalsIgnoreCase(other.type) || !remoteid.equalsIgnoreCase(other.remoteid) ? false : true;
    }

    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_COMMUNITY = "community";
    public static final String TYPE_BOARD = "board";
    public static final String TYPE_TOPIC = "topic";
    public static final String TYPE_SUBSECTION = "subsection";
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_TEXT_LINK = "textLink";
    public static final String TYPE_MORE_STORIES = "moreStories";
    public static final String TYPE_MORE_STORIES_USER = "moreStoriesUser";
    /**
     * Value for linkType rather than type, so it is not part of the Type set.
     */
    public static final String LINK_TYPE_FEATURE = "feature";

}
