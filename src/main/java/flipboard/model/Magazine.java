/*
 * Describes a user magazine. It can be filled from JSON through the no-argument constructor, built
 * from a FeedSectionLink, or made as a placeholder marked isDummyMagazine. Visibility checks
 * compare magazineVisibility with MagazineVisibility.publicMagazine.
 */
package flipboard.model;

import flipboard.service.MagazineVisibility;

import java.util.Map;

import json.BaseModel;

public class Magazine extends BaseModel {
    public String title;
    public String remoteid;
    public String description;
    public long magazineDateCreated;
    public String magazineCategory;
    public Image image;
    public String feedType;
    public String imageURL;
    public String service;
    public MagazineVisibility magazineVisibility;
    public Author author;

    public boolean exchange;

    public boolean magazineIsDefault;
    public boolean magazineContributorsCanInviteOthers;
    public String magazineTarget;

    /**
     * Title length limit, in characters.
     */
    public static final int MAX_TITLE_CHARS = 140;
    public int defaultMagazineDrawableId;
    public Map link;
    public boolean isDummyMagazine;

    public Magazine() {
    }

    public boolean isMagazineVisible() {
        // Only publicMagazine counts as visible; a null or any other visibility gives false.
        return magazineVisibility == MagazineVisibility.publicMagazine;
    }

    /**
     * Copies only title, description, remoteid and image from the link, leaving every other field
     * at its default; the link must not be null.
     */
    public Magazine(FeedSectionLink feedSectionLink) {
        title = feedSectionLink.title;
        description = feedSectionLink.description;
        remoteid = feedSectionLink.remoteid;
        image = feedSectionLink.image;
    }

    public Magazine(String title, MagazineVisibility visibility, int defaultMagazineDrawableId, Map link) {
        this.title = title;
        this.magazineVisibility = visibility;
        this.defaultMagazineDrawableId = defaultMagazineDrawableId;
        this.link = link;
        // Marks the instance as a placeholder built locally rather than loaded from a source.
        this.isDummyMagazine = true;
    }
}
