/*
 * Shows an audio feed item as a carousel page with its title, an elapsed-time duration, a subtitle
 * with an optional service icon, an inverted action bar and a blurred, darkened copy of the item
 * image as the background. bind() stores the section and item and converts the item into
 * validItem. Both the play button's click handler and the playback listener read validItem. The
 * listener is registered on attach and removed on detach, and it swaps the play button between
 * play and pause icons. setPadded() sets fullBleed, which bind() and onMeasure() both read, so it
 * must run before bind() for the play click to be wired.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import audio.playback.PlaybackController;

import app.feed.item.AudioItem;
import app.feed.item.Item2;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AvatarDrawables;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import kotlin.jvm.functions.Function2;

import app.messaging.NoOpConsumer;
import app.messaging.ObservableBinder;

import res.ColorIds;
import res.DimenRes;
import res.DrawableIds;
import res.ViewIds;

import io.reactivex.rxjava3.schedulers.Schedulers;

import app.startup.TimeUtils;

import dk.StringUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import kotlin.Unit;

import io.reactivex.rxjava3.functions.Function;

public class AudioView extends LinearLayout implements CarouselPage {
    FeedItem item;
    /**
     * Converted form of item used for playback; it is checked for null before every use, and a
     * null value leaves the play button inert.
     */
    private Item2<FeedItem> validItem;
    Section section;

    private FLTextView titleView;
    private FLTextView durationView;
    private FLTextView subtitleView;
    private ImageView iconView;
    public FLMediaView mediaView;
    private ItemActionBar actionBar;
    public ImageView playButton;
    private LinearLayout bottomLayout;
    /**
     * Height available for the page, computed on the first non-full-bleed measure; zero means not
     * yet computed.
     */
    private int cachedHeight;

    private boolean fullBleed = false;

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Toggles playback: if the controller reports this item as playing it stops, otherwise it
     * plays the item within the current section. validItem must be an AudioItem here, or the cast
     * throws ClassCastException.
     */
    private void bindPlayClick() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validItem != null) {
                    PlaybackController controller = FlipboardManager.getInstance2().getHttpClient();
                    if (controller.isPlaying((AudioItem<FeedItem>) validItem)) {
                        controller.stop();
                    } else {
                        controller.play((AudioItem<FeedItem>) validItem, section);
                    }
                }
            }
        });
    }

    /**
     * Always returns false, whatever the slot count.
     */
    public boolean canShowActions(int layoutTemplateSlotCount) {
        return false;
    }

    @Override
    public void bind(Section parentSection, final Section section, final FeedItem item) {

        this.section = section;
        this.item = item;
        this.validItem = ValidItemConverterKt.toValidItem(item, false);

        titleView.setText(item.getTitle());

        // The duration is formatted twice, once to test and once to display; any duration whose
        // formatted text is exactly "00:00" hides the view instead.
        if (!TimeUtils.formatElapsed(item.getDuration()).toString().equals("00:00")) {
            durationView.setText(TimeUtils.formatElapsed(item.getDuration()));
            durationView.setVisibility(VISIBLE);
        } else {
            durationView.setVisibility(GONE);
        }

        final Context context = getContext();

        // The solid color stays as the background when there is no image or when the blurred copy
        // comes back null.
        this.setBackgroundColor(ContextCompat.getColor(context, ColorIds.audio_background));

        Image image = item.getAvailableImage();

        if (image != null) {
            // Once the image is loaded, use a darkened, processed copy of it as the background
            ImageLoader.
                createRequestFactory(context)
                .fromImage(image)
                .observeIntoView(mediaView)
                .observeOn(Schedulers.computation())
                .map(new Function<View, BitmapDrawable>() {
                    @Override
                    public BitmapDrawable apply(View view) {
                        // Runs on the computation scheduler after the image lands in mediaView. It
                        // draws the view's current drawable into a new ARGB_8888 bitmap at the
                        // drawable's intrinsic size, blurs it with 250 passed to blurBitmap, and
                        // tints the result with a DARKEN color filter.
                        Drawable drawable = mediaView.getDrawable();
                        Bitmap source = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                        drawable.draw(new Canvas(source));
                        Bitmap bitmap = AvatarDrawables.blurBitmap(context, source, 250);
                        BitmapDrawable blurDrawable = null;
                        if (bitmap != null) {
                            blurDrawable = new BitmapDrawable(getResources(), bitmap);
                            blurDrawable.setColorFilter(ContextCompat.
                                    getColor(context, ColorIds.audio_background_darken),
                                    PorterDuff.Mode.DARKEN);
                        }
                        return blurDrawable;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .compose(ObservableBinder.<BitmapDrawable>bindToView(this))
                .subscribe(new NoOpConsumer<BitmapDrawable>() {
                    @Override
                    public void onNext(BitmapDrawable result) {
                        // A null result from the blur step leaves the solid background color in
                        // place.
                        if (result != null) {
                            setBackground(result);
                        }
                    }
                });
        }

        String subtitle = AvatarDrawables.getSubtitle(item);

        if (subtitle != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(VISIBLE);

            ConfigService service = FlipboardManager.getInstance2()
                    .getConfigServiceFromDomain(item.getSourceDomain());
            // The source icon appears only when the config service for the item's domain exists
            // and its id equals the literal checked here; in every other case the icon is hidden.
            if (service != null && "soundcloud".equals(service.id)) {
                iconView.setVisibility(VISIBLE);
                ImageLoader.createRequestFactory(context).fromUrl(service.getIcon()).into(iconView);
            } else {
                iconView.setVisibility(GONE);
            }

        } else {
            // Without a subtitle the icon view's visibility is left as it was.
            subtitleView.setVisibility(GONE);
        }

        actionBar.setInverted(true);
        actionBar.bind(section, item, this);

        // The click handler is attached only in full-bleed mode, so fullBleed must already be set
        // by setPadded().
        if (fullBleed) {
            bindPlayClick();
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    public boolean isLargeImage() {
        return true;
    }

    /**
     * Gets an item id and a playing flag from the controller. It shows the pause icon only when
     * the id matches validItem and playing is true. Any other item starting or stopping resets
     * this button to the play icon.
     */
    private final Function2<String, Boolean, Unit> playbackListener = new Function2<String, Boolean, Unit>() {
        @Override
        public Unit invoke(String itemId, Boolean playing) {
            boolean isCurrentItem = validItem != null
                    && validItem.getId().equals(itemId);

            playButton.setImageResource((isCurrentItem && playing) ? DrawableIds.ic_pause : DrawableIds.ic_play);
            return null;
        }
    };


    /**
     * Records full-bleed mode and sets a top padding of item_top_padding only when padded on a
     * non-tablet device; otherwise the top padding is 0.
     */
    public void setPadded(boolean isFullBleed, boolean isPadded) {
        fullBleed = isFullBleed;
        setPadding(0,
                isPadded && FlipboardManager.getInstance2().isNotTablet()
                ? getResources().getDimensionPixelSize(DimenRes.item_top_padding) : 0,
                0, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The same final listener instance is passed to add and remove, so detaching unregisters
        // exactly what attaching registered.
        FlipboardManager.getInstance2().getHttpClient().addPlaybackStateListener(playbackListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        FlipboardManager.getInstance2().getHttpClient().removePlaybackStateListener(playbackListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(ViewIds.audio_title);
        durationView = findViewById(ViewIds.audio_duration);
        subtitleView = findViewById(ViewIds.audio_source);
        iconView = findViewById(ViewIds.audio_source_icon);
        mediaView = findViewById(ViewIds.audio_image);
        actionBar = findViewById(ViewIds.item_action_bar);
        playButton = findViewById(ViewIds.audio_play_button);
        bottomLayout = findViewById(ViewIds.audio_info);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In full-bleed mode the size from LinearLayout's own measure is kept.
        if (!fullBleed) {
            if (cachedHeight == 0) {
                // Cached once, so later padding changes do not alter it until the cache is reset
                // to zero.
                cachedHeight = StringUtils.getWindowHeight(getContext()) - getPaddingTop() - getPaddingBottom();
            }

            double fitThreshold = 0.7;

            // Stretch to the full available height when the content already takes up most of it
            int naturalHeight = (bottomLayout.getMeasuredHeight() + actionBar.getMeasuredHeight());
            // Only bottomLayout and actionBar count toward the natural height. With cachedHeight
            // 1000, a natural height of 800 gives 0.8, which passes, so the page stretches to
            // 1000. A natural height of 600 gives 0.6 and stays 600; 1200 exceeds the cache and
            // stays 1200.
            boolean fitsOnScreen = (naturalHeight <= cachedHeight && (float) naturalHeight / cachedHeight >= fitThreshold);

            int heightSpec = fitsOnScreen ? cachedHeight : naturalHeight;
            setMeasuredDimension(getMeasuredWidth(), heightSpec);
        }
    }
}
