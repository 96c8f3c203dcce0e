package flipboard.model;

import json.BaseModel;

/**
 * How the content guide draws a section as an image card: the picture and its size, how many
 * cards share a row (perRow 2 or 3), and whether the author and title show on it.
 */
public class ConfigBrick extends BaseModel {
    private String imageURL;
    public int width;
    public int height;
    public int perRow;
    public boolean showAuthor;
    public boolean showTitle;
    /**
     * The section the brick belongs to, set when the brick is moved into another section's row.
     */
    public transient ConfigSection section;

    public String getImageURL() {
        return imageURL;
    }

    public boolean isDualBrick() {
        return false;
    }

    public boolean isTripleBrick() {
        return false;
    }

    /**
     * Takes over the picture, size and text settings of another brick.
     */
    public void setBrick(ConfigBrick brick) {
        imageURL = brick.imageURL;
        width = brick.width;
        height = brick.height;
        perRow = brick.perRow;
        showAuthor = brick.showAuthor;
        showTitle = brick.showTitle;
        section = brick.section;
    }
}
