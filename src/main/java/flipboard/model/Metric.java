package flipboard.model;

import json.BaseModel;

/**
 * One count the server reports about a section (followers, articles, magazines, contributors...),
 * as the section headers' metric bars show it.
 */
public class Metric extends BaseModel {
    /**
     * What is counted, e.g. "follower", "articles", "contributors".
     */
    public String type;
    /**
     * The count formatted for display (e.g. "1.2K").
     */
    public String value;
    /**
     * The count as a number.
     */
    public int raw;
    /**
     * The label the server gives the count.
     */
    public String displayName;

    public Metric() {
    }

    public Metric(String type, String value, int raw, String displayName) {
        this.type = type;
        this.value = value;
        this.raw = raw;
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getRaw() {
        return raw;
    }

    public String getDisplayName() {
        return displayName;
    }
}
