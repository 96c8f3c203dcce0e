/*
 * Carries server hints on how a feed item should be drawn: a preferred layout style, a header
 * image and a subtitle. The string constants are the layout style values defined in this class.
 */
package flipboard.model;

import json.BaseModel;

public class FeedItemRenderHints extends BaseModel {
    public static final String PREFERRED_LAYOUT_STYLE_FOUR_UP_GRID = "fourUpGrid";
    public static final String PREFERRED_LAYOUT_STYLE_THREE_UP_COVER = "threeUpCover";
    public static final String PREFFERED_LAYOUT_STYLE_EQUAL_STACK = "equalStack";
    public static final String PREFFERED_LAYOUT_STYLE_DISCO_MOD = "discoveryModule";
    public static final String PREFERRED_LAYOUT_STYLE_CAROUSEL = "carousel";

    /**
     * Expected to hold one of the constants above, though nothing here checks it.
     */
    public String preferredLayoutStyle;

    public Image headerImage;
    public String subtitle;
}
