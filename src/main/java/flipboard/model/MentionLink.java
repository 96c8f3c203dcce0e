/*
 * Records a mention: the target id and its location in the text, with type fixed to "user" by
 * default.
 */
package flipboard.model;

import json.BaseModel;

public class MentionLink extends BaseModel {
    public String type = "user";
    public String id;
    public int[] textLoc;

    public MentionLink(String id, int[] loc) {
        this.id = id;
        // Stores the array reference given by the caller, so later changes to that array show up
        // here.
        textLoc = loc;
    }
}
