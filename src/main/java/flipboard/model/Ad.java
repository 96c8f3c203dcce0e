package flipboard.model;

import java.util.List;

import json.BaseModel;
import od.JsonName;

/**
 * One ad from the ad server (flint): what it is, where in a feed it may be placed, and the values
 * and URLs to report its impressions, clicks and other events to. The fields after the JSON ones
 * are the app's own bookkeeping while the ad is placed and shown.
 * <p>
 * This first part holds the ad's own values; the ad's item and its companion ads come with the
 * classes they need.
 */
public class Ad extends BaseModel {
    public static final String TYPE_NO_AD = "no-ad";
    public static final String TYPE_NATIVE = "native";
    public static final String TYPE_STANDARD = "standard";

    public String ad_id;
    public String ad_type;
    public String sub_type;
    public String flint_ad_id;
    public String flint_bidder;
    public String flcpm;
    public Long queryId;
    @JsonName("impression_value")
    public String impressionValue;
    public List<String> impression_tracking_urls;
    public String click_value;
    public List<String> click_tracking_urls;
    public int min_items_before_shown;
    public int min_pages_before_shown;
    public AdMetricValues metric_values;
    public String orderId;

    public transient int page;
    public transient int position;
    public transient int placementIndex;
    public transient long loadingTime;
    public transient boolean impressionLogged;
    public transient String lineItemId;
    public transient String franchiseId;
    public transient String franchiseType;

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    public int getPosition() {
        return position;
    }

    public boolean isNoAd() {
        return TYPE_NO_AD.equals(ad_type);
    }

    public boolean isNative() {
        return TYPE_NATIVE.equals(ad_type);
    }
}
