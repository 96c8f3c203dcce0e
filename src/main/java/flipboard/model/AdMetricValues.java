package flipboard.model;

import json.BaseModel;

/**
 * The metric values of an ad: for each thing a reader can do with it, the value the ad server
 * wants reported back when it happens (null when the ad tracks no such event).
 */
public class AdMetricValues extends BaseModel {
    public String viewed;
    public String display;
    public String collapse;
    public String tap_to_expand;
    public String unfollow;
    public String flip;
    public String like;
    public String share;
    public String loops;
    public String playback_duration;
    public String pause;
    public String rewind;
    public String ad_unsafe_position;

    public String getShare() {
        return share;
    }

    public String getLike() {
        return like;
    }

    public String getFlip() {
        return flip;
    }

    public String getTap_to_expand() {
        return tap_to_expand;
    }

    public String getCollapse() {
        return collapse;
    }
}
