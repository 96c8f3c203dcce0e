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
    public boolean deeplink_clicks;
    public List<Asset> assets;

    public transient int page;
    public transient int position;
    public transient int placementIndex;
    public transient long loadingTime;
    public transient boolean impressionLogged;
    public transient String lineItemId;
    public transient String franchiseId;
    public transient String franchiseType;
    public transient FeedItem item;
    public transient String impressionReason;
    public transient long time;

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

    /**
     * How long a fetched ad may wait to be placed.
     */
    private static final long MAX_AGE_MS = 60 * 60 * 1000L;

    /**
     * One image of an ad, with its size in pixels.
     */
    public static class Asset extends BaseModel {
        public String url;
        public int width;
        public int height;
        /** Tappable areas of the image, in the asset's pixels. */
        public List<HotSpot> hot_spots;
        /** Show the whole image (letterboxed) instead of cropping it to the view. */
        public boolean allowLetterbox;
        /** An image already loaded (ads from an SDK hand over drawables instead of URLs). */
        public transient android.graphics.drawable.Drawable drawable;

        /** How much the asset is scaled to fill (or, letterboxed, to fit) a view of the given size. */
        public float getScaleFactor(int viewWidth, int viewHeight) {
            if (width <= 0 || height <= 0) {
                return 1f;
            }
            float scaleX = viewWidth / (float) width;
            float scaleY = viewHeight / (float) height;
            return allowLetterbox ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        }

        /** Where [hotSpot] lies on a view of the given size, the asset scaled by [scale] and centred. */
        public android.graphics.RectF getHotspotScreenRectF(HotSpot hotSpot, float scale, int viewWidth, int viewHeight) {
            float offsetX = (viewWidth - width * scale) / 2f;
            float offsetY = (viewHeight - height * scale) / 2f;
            return new android.graphics.RectF(offsetX + hotSpot.x * scale, offsetY + hotSpot.y * scale,
                    offsetX + (hotSpot.x + hotSpot.width) * scale, offsetY + (hotSpot.y + hotSpot.height) * scale);
        }
    }

    /** A tappable area of an ad image: it opens its URL or, when supported, the ad's video. */
    public static class HotSpot extends BaseModel {
        public float x;
        public float y;
        public float width;
        public float height;
        public String click_url;
        public String click_value;
        public List<String> click_tracking_urls;
        public boolean video_supported;
    }

    /** The video an ad can play full screen, with its own metrics. */
    public static class VideoInfo extends BaseModel {
        public String url;
        public boolean vertical;
        public AdMetricValues metric_values;
    }

    /** Buttons laid over an ad image. */
    public static class ButtonInfo extends BaseModel {
        public List<Button> buttons;
        public boolean disable_gradient;

        @Override
        public String toString() {
            return "ButtonInfo{buttons=" + (buttons != null ? buttons.size() : 0) + ", disable_gradient=" + disable_gradient + "}";
        }
    }

    public static class Button extends BaseModel {
        public String text;
        public String icon_url;
        /** The button's colour as "#RRGGBB" or "#AARRGGBB"; white when missing or not a colour. */
        public String color;
        public String click_url;
        public String click_value;
        public boolean video_supported;

        public int getColor() {
            try {
                return color != null && !color.isEmpty() ? android.graphics.Color.parseColor(color) : android.graphics.Color.WHITE;
            } catch (IllegalArgumentException e) {
                return android.graphics.Color.WHITE;
            }
        }
    }

    /** The ad's full-screen video, when it has one. */
    public VideoInfo video_info;
    /** The buttons over the ad's image, when it has any. */
    public ButtonInfo button_info;

    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    public String getImpressionValue() {
        return impressionValue;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * When the ad was received.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
    }

    public boolean isExpired(long now) {
        return now - time >= MAX_AGE_MS;
    }

    /**
     * The largest asset that fits a container of the given size; with allowLarger and none fitting,
     * the smallest one. Null when the ad has no assets.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean allowLarger) {
        if (assets == null) {
            return null;
        }
        Asset best = null;
        Asset smallest = null;
        for (Asset asset : assets) {
            if (asset.width <= width && asset.height <= height && (best == null || asset.width * asset.height > best.width * best.height)) {
                best = asset;
            }
            if (smallest == null || asset.width * asset.height < smallest.width * smallest.height) {
                smallest = asset;
            }
        }
        return best != null ? best : (allowLarger ? smallest : null);
    }

    /**
     * An ad with something to show: its item, or an image.
     */
    public boolean isValid() {
        return !isNoAd() && (item != null || (assets != null && !assets.isEmpty()));
    }

    /**
     * A video ad described by VAST.
     */
    public boolean isVast() {
        return item != null && item.isVast();
    }

    /**
     * A video ad from DFP meant to stay in view (a native ad with video content).
     */
    public boolean isDfpPersistentVideo() {
        return item != null && item.getDfpUnifiedNativeAd() != null && item.isVideo();
    }

    /** How many slots the ad was shown later than its min_items_before_shown asked for. */
    public int adDrift;

    /** The URL of the ad's brand-safety keys, fetched before the ad is shown; null when it has none. */
    public String brandsafety;
    /** Open Measurement verification scripts of third-party vendors. */
    public List<VendorVerification> vendor_verification_scripts;
    /** The ad's creative already carries the Open Measurement script. */
    public boolean opensdk_preembedded;
    /** A DFP ad shown on the page after this one. */
    public transient flipboard.service.AdManager.AdHolder dfp_companion_ad;
    /** The mediation adapter that filled this ad (for ad reports). */
    public transient String mediationAdapterClassName;

    /** Ads served by another network than Flint and DFP ("third_party" sub type). */
    public boolean isThirdPartyNetworkAd() {
        return "third_party".equals(sub_type);
    }

    /** One vendor's Open Measurement verification script. */
    public static class VendorVerification extends BaseModel {
        public String vendor_key;
        public String url;
        public String params;
    }

    /** Filled through GAM mediation by another network than Google's own (AdMob) adapter. */
    public boolean isDfpMediationAd() {
        return mediationAdapterClassName != null && !mediationAdapterClassName.isEmpty()
                && !mediationAdapterClassName.startsWith("com.google.ads.mediation.admob");
    }
    /** Ads shown with this one (a storyboard's extra pages), each with where it goes. */
    public List<CompanionAdLocation> companion_ads;

    /**
     * Where a companion ad goes: index >= 0 is before the page of the storyboard's item at that index,
     * -3 after all of the storyboard's pages; -1 and -2 are pages of their own outside the storyboard
     * (-2 before the storyboard's page, -1 after it).
     */
    public static class CompanionAdLocation extends BaseModel {
        public int index;
        public Ad companion_ad;

        public boolean isOutsideCarousel() {
            return index == -1 || index == -2;
        }
    }

    /** The id of the section whose feed the ad was placed in. */
    public transient String sectionId;
}
