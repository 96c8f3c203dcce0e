package flipboard.model;

import json.BaseModel;

/**
 * One ad size (in dp) that a DFP slot accepts, as listed in an item's dfp_ad_sizes or its size.
 */
public class DfpAdSize extends BaseModel {
    private int width;
    private int height;

    public DfpAdSize() {
    }

    public DfpAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
