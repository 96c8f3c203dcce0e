/*
 * Shows one ad inside a carousel page. It picks an asset sized to the view, shows it as a remote
 * image or a local drawable, hosts an AdButtonGroup, and turns taps inside the asset's hotspots
 * into fullscreen video or URL opens. setAdInfo must run before bind, because bind creates a
 * verification session from adInfo. After a layout changes size, updateAssetView asks the AdHolder
 * for a matching asset and rebuilds the hotspot rectangles when the asset changes. Page visibility
 * toggles an ElapsedTimeTracker. onStarted starts verification and begins counting repeat
 * sightings of this ad, and onElapsed logs the viewed metric with that count, prepares a new
 * session and stops counting.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ek.PageLifecycle;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import hi.OpenMeasurementSession;

import app.messaging.NoOpConsumer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.startup.ElapsedTimeTracker;
import app.startup.VideoIntents;

import res.ColorIds;
import res.DrawableIds;
import res.ViewIds;

import ri.MediaViewSetup;

import io.reactivex.rxjava3.disposables.Disposable;

public class AdItemView extends FrameLayout implements CarouselPage, PageLifecycle, ElapsedTimeTracker.ElapsedCallbacks {
    private Ad.Asset asset;
    private AdButtonGroup buttonGroup;
    private List<String> clickTrackingUrls;
    private Disposable disposable;
    private Ad ad;

    private ImageView drawableView;
    /**
     * Counts how often AdManager.seenAds emitted this same ad instance since the last onStarted;
     * zero is reported as null.
     */
    private AtomicInteger impressionCount = new AtomicInteger(0);
    private FeedItem item;
    FLMediaView mediaView;
    private Section section;
    private boolean tapPending;
    private Ad.VideoInfo videoInfo;

    // A mapping of the on-screen rects for this ad's hotspots. They are rebuilt
    // whenever the displayed asset changes, and left in the scaled coordinate
    // system of that asset.
    private Map<RectF, Ad.HotSpot> hotSpots;
    private AdManager.AdHolder adInfo;

    /**
     * The tracker is bound to this view as its callback target, so onPageVisibilityChanged only
     * needs to toggle it.
     */
    private final ElapsedTimeTracker visibilityHelper = new ElapsedTimeTracker(this);
    private OpenMeasurementSession verificationSession = null;

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    /**
     * Returns the first hotspot whose rectangle contains the touch point, in map iteration order
     * if rectangles overlap, or null when no hotspots were built.
     */
    private Ad.HotSpot hotSpotAt(MotionEvent event) {
        if (hotSpots != null) {
            for (Map.Entry<RectF, Ad.HotSpot> e : hotSpots.entrySet()) {
                if (e.getKey().contains(event.getX(), event.getY())) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    public boolean shouldPlayVideo(int posInCarousel) {
        return false;
    }

    @Override
    public boolean onPageVisibilityChanged(boolean isVisible) {
        // Returns the given visibility unchanged after activating or pausing the tracker.
        visibilityHelper.setActive(isVisible);
        return isVisible;
    }

    @Override
    public void onElapsed(final long totalElapsedMillis) {
        // Logs the viewed metric with the elapsed milliseconds. Example: if the same ad was seen
        // twice since onStarted, 2 is passed; with no sightings, null.
        final AdMetricValues adMeasures = ad.getMetricValues();
        if (adMeasures != null && adMeasures.getViewed() != null) {
            int impressionCount = this.impressionCount.get();
            AdManager.logAdMetricWithValue(adMeasures.getViewed(), totalElapsedMillis, null, impressionCount == 0 ? null : impressionCount, false);
        }
        // Finishes the measured session and creates a fresh one, which stays unstarted until the
        // next onStarted.
        if (verificationSession != null) {
            verificationSession.finish();
            startVerification();
        }
        // Stops counting sightings until the next onStarted subscribes again.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void bind(Section section, Section fromSection, FeedItem feedItem) {
        this.item = feedItem;
        this.section = fromSection;
        this.startVerification();
        setTag(feedItem);
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Does nothing until the view has a non-zero size. Hotspots are rebuilt only when the AdHolder
     * returns a different asset instance, but the image is reapplied on every call.
     */
    void updateAssetView() {
        final int width = getWidth();
        final int height = getHeight();
        if (width > 0 && height > 0) {
            adInfo.updateAsset(width, height);
            if (this.asset != adInfo.asset) {
                this.asset = adInfo.asset;
                this.ad = adInfo.ad;
                this.hotSpots = null;
                if (this.asset.hot_spots != null) {
                    // Hotspot rectangles are stored in on-screen coordinates for the current width
                    // and height, so hotSpotAt can test raw touch coordinates against them.
                    float scaleFactor = this.asset.getScaleFactor(width, height);
                    this.hotSpots = new ArrayMap<>(this.asset.hot_spots.size());
                    for (Ad.HotSpot hotspot : this.asset.hot_spots) {
                        this.hotSpots.put(this.asset.getHotspotScreenRectF(hotspot, scaleFactor, width, height), hotspot);
                    }
                }
            }
            if (this.asset != null) {
                // A URL asset takes precedence; a drawable is used only when url is null.
                if (this.asset.url != null) {
                    ImageLoader.createRequestFactory(getContext()).fromUrl(this.asset.url).intoMediaView(this.mediaView);
                } else if (this.asset.drawable != null) {
                    // The ImageView is created once, so its scale type is fixed by the first
                    // drawable asset's allowLetterbox flag.
                    if (this.drawableView == null) {
                        this.drawableView = new ImageView(getContext());
                        if (this.asset.allowLetterbox) {
                            this.drawableView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        } else {
                            this.drawableView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        addView(this.drawableView, new FrameLayout.LayoutParams(-1, -1));
                        // addView appends the ImageView on top, so the button group is brought
                        // back above it.
                        this.buttonGroup.bringToFront();
                    }
                    this.drawableView.setImageDrawable(this.asset.drawable);
                    Drawable drawable = this.asset.drawable;
                    if (drawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                        // The dominant color of the bitmap, falling back to the default ad
                        // background, fills any letterbox area around the image.
                        this.drawableView.setBackgroundColor(androidx.palette.graphics.Palette.from(bitmapDrawable.getBitmap()).generate().getDominantColor(ContextCompat.getColor(getContext(), ColorIds.ad_background_default)));
                    }
                }
            }
        }
    }

    /**
     * Buttons are rebuilt before setVideoInfo, and the group is hidden entirely when the ad has no
     * button info.
     */
    public void setAdInfo(Section section, AdManager.AdHolder mAdInfo) {
        adInfo = mAdInfo;
        clickTrackingUrls = adInfo.ad.click_tracking_urls;
        Ad.ButtonInfo buttonInfo = adInfo.ad.getButtonInfo();
        if (buttonInfo != null) {
            buttonGroup.setButtons(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(mAdInfo.ad);
            buttonGroup.setVisibility(VISIBLE);
        } else {
            buttonGroup.setVisibility(GONE);
        }
    }

    public void startVerification() {
        // A session is created only when the ad carries vendor verification scripts; it is started
        // later in onStarted.
        if (adInfo.ad.vendor_verification_scripts != null) {
            verificationSession = OpenMeasurementSession.Companion.create(getView(), getContext(), adInfo.ad.vendor_verification_scripts, false);
        }
    }

    @Override
    public void onStarted() {
        if (verificationSession != null) {
            verificationSession.start();
            verificationSession.recordImpression();
        }
        // Resets the counter on each start so every visible period counts from zero.
        impressionCount.set(0);
        disposable = AdManager.seenAds.asObservable().subscribeWith(new NoOpConsumer<Ad>() {
            @Override
            public void onNext(Ad ad) {
                // Compares by identity, so only the exact Ad instance shown here counts.
                if (ad == AdItemView.this.ad) {
                    impressionCount.incrementAndGet();
                }
            }
        });
    }

    public boolean isFullscreen() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = (FLMediaView) findViewById(ViewIds.image);
        buttonGroup = findViewById(ViewIds.ad_button_group);
        mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), DrawableIds.image_foreground, null));
        FlipboardManager.getInstance2().runOnMainThreadNow(new Runnable() {
            @Override
            public void run() {
                MediaViewSetup.setup(mediaView, true);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Posted so updateAssetView runs after this layout pass, when getWidth and getHeight
        // report the new size; unchanged layouts skip it.
        if (changed) {
            post(new Runnable() {
                @Override
                public void run() {
                    AdItemView.this.updateAssetView();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Case 0 arms tapPending, case 1 acts only if it is still armed and then clears it, and
        // case 3 only clears it.
        switch (event.getAction()) {
            case 0:
                tapPending = true;
                break;
            case 1:
                if (tapPending) {
                    // No hotspot action runs while FlipboardManager reports a touch as active.
                    if (!FlipboardManager.getInstance2().isTouchActive()) {
                        Ad.HotSpot hotspot = hotSpotAt(event);
                        if (hotspot != null) {
                            // A hotspot's own tracking URLs replace the ad-level ones when
                            // present.
                            final List<String> callUrls = hotspot.click_tracking_urls != null ? hotspot.click_tracking_urls : clickTrackingUrls;
                            // videoInfo is set only through setVideoInfo. The tap_to_expand metric
                            // is logged and the event counts as handled even when there is no
                            // video url to open.
                            if (hotspot.video_supported && videoInfo != null) {
                                AdMetricValues metricValues = this.ad.metric_values;
                                if (metricValues != null) {
                                    AdManager.logAdMetricSimple(metricValues.getTap_to_expand(), this.ad, true, false);
                                }
                                if (videoInfo.url != null) {
                                    VideoIntents.openFullscreenVideo(getContext(), videoInfo, this.section);
                                }
                                handled = true;
                            } else if (hotspot.click_url != null) {
                                // The ad URL is opened first and the click is logged afterwards.
                                AdManager.openAdUrl((FlipboardActivity) getContext(), this.section, this.ad, hotspot.click_url);
                                AdManager.logAdClick(hotspot.click_value, callUrls, this.ad, false);
                                handled = true;
                            }
                        }
                    }
                    tapPending = false;
                    break;
                }
                break;
            case 3:
                if (tapPending) {
                    tapPending = false;
                    break;
                }
                break;
        }
        // Unhandled events fall through to FrameLayout's own handling. The event is consumed if
        // either this code or the superclass handled it.
        if (!handled && !super.onTouchEvent(event)) {
            return false;
        }
        return true;
    }

    /**
     * Dereferences ad; this sets the view's own video info, separate from the button group's copy.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        videoInfo = ad.video_info;
    }
}
