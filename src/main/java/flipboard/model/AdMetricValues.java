package flipboard.model;

import json.BaseModel;

/**
 * The metric values of an ad: for each thing a reader can do with it, the value the ad server
 * wants reported back when it happens (null when the ad tracks no such event).
 */
public class AdMetricValues extends BaseModel implements android.os.Parcelable {
    public String viewed;
    public String display;
    public String collapse;
    public String tap_to_expand;
    public String unfollow;
    public String follow;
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

    /** Playback impression metrics at 0, 25, 50, 75 and 100 percent. */
    public String playback_0;
    public String playback_25;
    public String playback_50;
    public String playback_75;
    public String playback_100;

    /** The playback metric of quartile [position] (0 = start ... 4 = complete); null for others. */
    public String getImpressionForPosition(int position) {
        switch (position) {
            case 0: return playback_0;
            case 1: return playback_25;
            case 2: return playback_50;
            case 3: return playback_75;
            case 4: return playback_100;
            default: return null;
        }
    }

    public String getViewed() {
        return viewed;
    }

    /** Travels in intents (VideoActivity reads it back) as its JSON text. */
    public static final Creator<AdMetricValues> CREATOR = new Creator<AdMetricValues>() {
        @Override
        public AdMetricValues createFromParcel(android.os.Parcel in) {
            return json.JsonUtil.fromJson(in.readString(), AdMetricValues.class);
        }

        @Override
        public AdMetricValues[] newArray(int size) {
            return new AdMetricValues[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(toString());
    }

    /** The metric to log when the user comments on the ad. */
    public String comment;

    public String getComment() {
        return comment;
    }

    /** The metric to log when playback of the ad resumes. */
    public String resume;

    public String getResume() {
        return resume;
    }
}
