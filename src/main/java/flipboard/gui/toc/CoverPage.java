/*
 * Shows a section's items as a cycling cover: each qualifying item's image fades in full-bleed,
 * then slowly zooms or pans while its title, author, reason and source host are shown.
 * onAttachedToWindow registers for section updates and calls refreshCoverItems, which walks the
 * section with collectCoverItems, prefetches images and shuffles the list. On activation
 * onPageVisibilityChanged posts showNextItem, which loads the next bitmap and passes it to
 * animateImage; animateImage posts the following showNextItem, and deactivation stops the chain by
 * bumping cycleGeneration. The section is assigned only in bindViews, so bindViews must run before
 * the view is attached.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import util.HtmlUtils;
import dk.SectionListener;

import ek.PageLifecycle;

import flipboard.gui.CoverTextView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipLogger;
import flipboard.util.ImageLoader;

import app.messaging.NoOpConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import res.StringIds;
import res.ViewIds;

/**
 * A cover page that cycles through animated full-bleed images of the items
 * of a section, showing title, author, reason and source of the current item.
 */
public class CoverPage extends RelativeLayout implements PageLifecycle, SectionListener<Section, Section.UpdateState, Object> {
    static final FlipLogger LOG = FlipLogger.getLog("cover");
    /**
     * Fallback drawables cycled when no item qualifies; showNextItem wraps its index modulo three,
     * so after 2 comes 0.
     */
    private static final int[] coverIds = new int[] { res.DrawableIds.cover_default_1, res.DrawableIds.cover_default_2, res.DrawableIds.cover_default_3 };

    /**
     * Rebuilt and shuffled by refreshCoverItems; holds only items that passed isCoverEligible,
     * with groups and albums flattened to their leaves.
     */
    private final List<FeedItem> coverItems = new ArrayList<FeedItem>();
    /**
     * Index of the item on screen. showNextItem increments it before reading, so after a refresh
     * (which sets 0) the first item shown is index 1, or 0 when the list has one item.
     */
    private int currentIndex;
    /**
     * Holds one ImageView per shown image, appended in order; the fade-end handler in animateImage
     * removes all but the newest.
     */
    ViewGroup imageContainer;

    private FLStaticTextView titleView;
    private ImageView authorImageView;
    private CoverTextView authorView;
    private CoverTextView reasonView;
    private CoverTextView sourceView;
    private CoverTextView storiesView;
    private View infoView;

    /**
     * Set from onPageVisibilityChanged after its branch runs; showNextItem stops the cycle when
     * this is false.
     */
    private boolean active = false;
    /**
     * True when no cycle is running: set in bindViews, on deactivation, and when showNextItem
     * cannot run. Activation starts a cycle only while this is true, so repeated activations start
     * one chain.
     */
    boolean paused;
    private Section section;
    private int shownCount;
    private TimerTask pendingTask;
    /**
     * Incremented on each deactivation. Runnables scheduled by animateImage capture the value and
     * do nothing if it has changed, so a stale timer cannot restart a cycle.
     */
    private int cycleGeneration;
    /**
     * Motion used for the previous image; animateImage reads it so a zoom is never followed by
     * another zoom.
     */
    private AnimationType animationType;
    /**
     * Toggled by every pan so consecutive pans run in opposite directions.
     */
    private AnimationDirection animationDirection;
    /**
     * Null while a fallback drawable is showing; also stored as this view's tag.
     */
    private FeedItem currentItem;

    public CoverPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An item qualifies only if it is not hidden, not marked nsfw, allowed on the cover, at least
     * 350 px in both original dimensions, and has an image that can show full bleed. For example,
     * an 800x300 original fails on height.
     */
    private boolean isCoverEligible(FeedItem item) {
        if (item.getHideOnCover()) {
            return false;
        }
        if (item.getNsfw() > 0) {
            // check for nsfw
            return false;
        }

        if (!item.canShowOnCover()) {
            return false;
        }

        Image image = item.getAvailableImage();
        if (item.getOriginalWidth() < 350 || item.getOriginalHeight() < 350) {
            return false;
        }

        if (image == null) {
            return false;
        } else if (!(image.canShowFullBleed())) {
            return false;
        }

        return true;
    }

    /**
     * Recursively flattens groups and albums. Each qualifying leaf is appended, and its
     * screen-sized image and author image are requested with a no-op consumer, so the bitmaps load
     * ahead of display and the result is discarded. Author names are collected from every leaf,
     * qualifying or not.
     */
    private void collectCoverItems(FeedItem item, Set<String> authors) {
        if (item.isGroup() || item.isAlbum()) {
            for (FeedItem subitem : item.getItems()) {
                collectCoverItems(subitem, authors);
            }
        } else {
            if (isCoverEligible(item)) {
                coverItems.add(item);
                String bestUrl = item.getBestUrl(FlipboardManager.getInstance2().getScreenWidth(),
                        FlipboardManager.getInstance2().getScreenHeight());
                if (bestUrl != null) {
                    ImageLoader.createRequestFactory(getContext()).fromUrl(bestUrl).maxSize().subscribe(new NoOpConsumer<Bitmap>());
                }
                String authorImageURL = null;
                if (item.getAuthorImage() != null) {
                    authorImageURL = item.getAuthorImage().getImage();
                }
                if (authorImageURL != null) {
                    ImageLoader.createRequestFactory(getContext()).fromUrl(authorImageURL).maxSize().subscribe(new NoOpConsumer<Bitmap>());
                }
            }
            // Runs for leaves that did not qualify too; names are uppercased before entering the
            // set, so names differing only in case count once.
            ItemFromServer main = item.getPrimaryItem();
            if (main.getAuthorDisplayName() != null) {
                authors.add(main.getAuthorDisplayName().toUpperCase());
            }
        }
    }

    /**
     * Builds one AnimationSet: a 1 s fade in, then after a 1 s offset either a zoom or a pan, and
     * schedules the next item. The view must already be a child of imageContainer, which has been
     * laid out.
     */
    void animateImage(final View view, final Bitmap bitmap, final Image image) {
        AnimationSet fullAnimation = new AnimationSet(true);
        Animation fade = new AlphaAnimation(0, 1);
        fade.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted to the main thread; removing children from index 0 until one is left
                // keeps only the newest view, the one that just faded in.
                FlipboardManager.getInstance2().postToMainThreadRunnable(new Runnable() {

                    @Override
                    public void run() {
                        LOG.debug("fade STOP");
                        while (imageContainer.getChildCount() > 1) {
                            View oldView = imageContainer.getChildAt(0);
                            oldView.clearAnimation();
                            oldView.setVisibility(View.INVISIBLE);
                            imageContainer.removeView(oldView);
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        fade.setDuration(1000);
        fullAnimation.addAnimation(fade);


        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // Stays 0 for an empty bitmap, which makes it smaller than any screen ratio.
        float imageRatio = 0;
        if (width > 0 && height > 0) {
            imageRatio = width / height;
        }

        float screenRatio = (float) imageContainer.getMeasuredWidth()/ imageContainer.getMeasuredHeight();
        float delta = Math.abs(imageRatio - screenRatio);
        float scale;
        // Factor that enlarges the fitted bitmap until it covers the container. Example: container
        // 1000x2000 (ratio 0.5) with a 1000x1000 bitmap takes the else branch, scale = 2000/1000 *
        // 1000/1000 = 2, so the 1000x1000 fitted image grows to 2000x2000 and fills the height.
        if (screenRatio > imageRatio) {
            scale = (float) imageContainer.getWidth() / width * height / imageContainer.getHeight();
        } else {
            scale = (float) imageContainer.getHeight() / height * width / imageContainer.getWidth();
        }

        Animation mainAnimation;
        long duration;
        // Zoom is picked only if the previous motion was not a zoom, and then always when the
        // ratios differ by under 0.2, and about 80% of the time when they differ by under 1.
        // Example: delta 0.5 after a pan gives a zoom in four cases of five.
        if (animationType != AnimationType.ZOOM && (delta < 0.2 || (delta < 1 && Math.random() > 0.2))) {
            animationType = AnimationType.ZOOM;
            if (FlipboardManager.getInstance2().isNotTablet()) {
                duration = 5000;
            } else {
                duration = 7000;
            }
            // Extra zoom in [0.25, 0.75) on top of the cover scale, going in or out at random,
            // pivoting on the image's focus point as a fraction of the view, or its centre when
            // none is given.
            float zoom = (float) (Math.random() / 2 + 0.25);
            float pivotX = 0.5f;
            float pivotY = 0.5f;
            if (image != null) {
                PointF focus = image.getFocus();
                if (focus != null) {
                    pivotX = focus.x;
                    pivotY = focus.y;
                }
            }
            if (Math.random() > 0.5) {
                mainAnimation = new ScaleAnimation(scale, scale + zoom,
                        scale, scale + zoom, Animation.RELATIVE_TO_SELF, pivotX,
                        Animation.RELATIVE_TO_SELF, pivotY);
            } else {
                mainAnimation = new ScaleAnimation(scale + zoom, scale,
                        scale + zoom, scale, Animation.RELATIVE_TO_SELF, pivotX,
                        Animation.RELATIVE_TO_SELF, pivotY);
            }
        } else {
            if (FlipboardManager.getInstance2().isNotTablet()) {
                duration = 5500;
            } else {
                duration = 9000;
            }
            Animation scaleAnimation;
            // An image wider than the screen pans horizontally, otherwise vertically; the travel
            // is scale - 1 of the view's own size, e.g. scale 2 moves one full view width.
            if (imageRatio > screenRatio) {
                if (animationDirection == AnimationDirection.OPPOSITE) {
                    mainAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, scale - 1,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0);
                    animationDirection = AnimationDirection.NORMAL;
                } else {
                    mainAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, scale - 1,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0);
                    animationDirection = AnimationDirection.OPPOSITE;
                }
                // Holds the cover scale constant during the pan, pivoting on the right edge for
                // horizontal pans and the bottom edge for vertical ones.
                scaleAnimation = new ScaleAnimation(scale, scale,
                        scale, scale, Animation.RELATIVE_TO_SELF, 1,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                animationType = AnimationType.TRANSLATE_X;
            } else {
                if (animationDirection == AnimationDirection.OPPOSITE) {
                    mainAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, scale - 1);
                    animationDirection = AnimationDirection.NORMAL;
                } else {
                    mainAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, scale - 1,
                            Animation.RELATIVE_TO_SELF, 0);
                    animationDirection = AnimationDirection.OPPOSITE;
                }
                scaleAnimation = new ScaleAnimation(scale, scale,
                        scale, scale, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 1);
                animationType = AnimationType.TRANSLATE_Y;
            }
            mainAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            // Filling before and after keeps the image at cover scale during the fade and after
            // the pan ends.
            scaleAnimation.setFillBefore(true);
            scaleAnimation.setFillAfter(true);
            fullAnimation.addAnimation(scaleAnimation);
        }

        mainAnimation.setDuration(duration);
        // The motion waits out the 1 s fade, so the image fades in still and then moves.
        mainAnimation.setStartOffset(1000);
        mainAnimation.setFillBefore(true);
        mainAnimation.setFillAfter(true);

        fullAnimation.addAnimation(mainAnimation);
        fullAnimation.setFillAfter(true);
        fullAnimation.setFillBefore(true);

        view.startAnimation(fullAnimation);
        // Views are added invisible, so they appear only once their animation has started.
        view.setVisibility(View.VISIBLE);
        final int generation = cycleGeneration;
        Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                if (!paused && generation == cycleGeneration) {
                    showNextItem();
                }
            }
        };
        // The next item is scheduled 200 ms before the motion ends, so its fade overlaps the tail
        // of this one. For example, a phone zoom gives 1000 + 5000 - 200 = 5800 ms. The paused
        // and generation checks stop the cycle once the page is deactivated, even if it is
        // reactivated before this runs.
        FlipboardManager.getInstance2().postDelayedRunnable(showRunnable, 1000 + duration - 200);
    }

    /**
     * Must be called before the view is attached and before the first visibility change. Leaving
     * paused true means the first activation posts showNextItem.
     */
    public void bindViews() {
        paused = true;
        this.section = FlipboardManager.getInstance2().getCurrentUser().getCoverSection();
        imageContainer = (ViewGroup) findViewById(ViewIds.cover_images);
        infoView = findViewById(ViewIds.cover_info);
        titleView = (FLStaticTextView) findViewById(ViewIds.cover_title);
        authorImageView = (ImageView) findViewById(ViewIds.cover_author_image);
        authorView = (CoverTextView) findViewById(ViewIds.cover_author);
        reasonView = (CoverTextView) findViewById(ViewIds.cover_reason);
        sourceView = (CoverTextView) findViewById(ViewIds.cover_source);
        storiesView = (CoverTextView) findViewById(ViewIds.cover_stories);
    }

    /**
     * Deactivation clears each child's animation, empties imageContainer and bumps cycleGeneration
     * so any scheduled next item is dropped. Activation starts a cycle only when paused; the
     * return value echoes the argument.
     */
    @Override
    public boolean onPageVisibilityChanged(boolean active) {
        LOG.debug("onPageVisibilityChanged active=%s, paused=%s", active, paused);
        if (!active) {
            if (pendingTask != null) {
                pendingTask.cancel();
                pendingTask = null;
            }
            cycleGeneration++;
            for (int i = imageContainer.getChildCount() - 1; i >= 0; i--) {
                imageContainer.getChildAt(i).clearAnimation();
            }
            if (imageContainer.getChildCount() > 0) {
                imageContainer.removeAllViews();
            }
            paused = true;
        } else if (paused) {
            // start the next animation on the next pass of the message queue
            this.post(new Runnable() {
                @Override
                public void run() {
                    showNextItem();
                }
            });
        }
        // The posted showNextItem runs after this returns, so it sees active already set to true.
        this.active = active;
        return active;
    }

    /**
     * Needs the page active and laid out; otherwise it marks the cycle paused and returns without
     * scheduling, so nothing shows until the next activation. With no qualifying items it cycles
     * the fallback drawables and hides the info block.
     */
    void showNextItem() {
        LOG.debug("nextItem count=%d, offset=%d, paused=%s", shownCount, currentIndex, paused);
        if (!active || getWidth() <= 0 || getHeight() <= 0) {
            paused = true;
            return;
        }
        paused = false;
        shownCount++;

        final Context context = getContext();
        if (coverItems.size() == 0) {
            currentIndex = (currentIndex + 1) % coverIds.length;
            currentItem = null;
            final ImageView imageView = new ImageView(context);
            imageView.setVisibility(View.INVISIBLE);
            // The cast requires the fallback resources to decode as bitmap drawables.
            final BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(context, coverIds[currentIndex]);
            imageView.setImageDrawable(drawable);
            imageContainer.addView(imageView);
            titleView.setText("");
            infoView.setVisibility(View.INVISIBLE);
            Bitmap bitmap = drawable.getBitmap();
            animateImage(imageView, bitmap, null);
        } else {
            // Wraps around; e.g. with 5 items, index 4 goes to 0.
            currentIndex = (currentIndex + 1) % coverItems.size();
            currentItem = coverItems.get(currentIndex);
            LOG.debug("index=%d, count=%d, current=%s", currentIndex, shownCount, currentItem);

            final ImageView imageView = new ImageView(context);
            imageView.setVisibility(View.INVISIBLE);
            imageContainer.addView(imageView);
            // Non-null when the item was collected, since isCoverEligible rejects items without an
            // image.
            final Image image = currentItem.getAvailableImage();
            // For landscape originals the request is shrunk to fit 1.25 times the view. Example:
            // view 1000x2000, original 4000x3000: wScale = 1250/4000 = 0.3125, hScale = 2500/3000
            // ≈ 0.83, so 312x625 is requested. Other originals request the view size.
            int maxDimension = getWidth() * 5 / 4;
            int maxHeight = getHeight() * 5 / 4;
            float scale = 1;
            if (image.getOriginal_width() > 0 && image.getOriginal_height() > 0 && image.getOriginal_width() > image.getOriginal_height()) {
                float wScale = (float) maxDimension / image.getOriginal_width();
                float hScale = (float) maxHeight / image.getOriginal_height();
                scale = Math.min(wScale, hScale);
            }
            ImageLoader.createRequestFactory(context).fromImage(image).asBitmap((int) (getWidth() * scale),
                    (int) (getHeight() * scale)).subscribe(
                    new NoOpConsumer<Bitmap>() {
                        @Override
                        public void onNext(Bitmap bitmap) {
                            // When tracing is on the bitmap is neither set nor animated, and since
                            // animateImage schedules the next item, the cycle goes no further.
                            if (FlipboardManager.traceEnabled) {
                                return;
                            }
                            imageView.setImageBitmap(bitmap);
                            // Animation and the next-item timer start only once the bitmap
                            // arrives, so load time adds to each item's display time.
                            animateImage(imageView, bitmap, image);
                        }
                    }
            );

            String title = currentItem.getStrippedTitle();
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setText("");
            }
            ItemFromServer main = currentItem.getPrimaryItem();
            if (main.getAuthorImage() != null && main.getAuthorImage().hasValidUrl()) {
                ImageLoader.createRequestFactory(context).fromImage(main.getAuthorImage()).into(authorImageView);
            }
            authorView.setText(main.getAuthorDisplayName());
            reasonView.setText(currentItem.getReason() != null ? currentItem.getReason().text : "");
            String sourceURL = currentItem.getSourceURL();
            if (sourceURL != null) {
                sourceURL = HtmlUtils.extractHost(sourceURL);
            }
            // Only the host of the source URL is shown, after a slash; otherwise the field is
            // blank.
            sourceView.setText((sourceURL != null ? "/ " + sourceURL : ""));
            infoView.setVisibility(View.VISIBLE);
        }
        setTag(currentItem);
    }


    /**
     * Only the end of an update rebuilds the list; the rebuild writes to storiesView, so it is
     * posted to the main thread.
     */
    @Override
    public void onSectionUpdate(Section section, Section.UpdateState type, Object object) {
        if (type == Section.UpdateState.END_UPDATE) {
            FlipboardManager.getInstance2().postToMainThreadRunnable(new Runnable() {
                @Override
                public void run() {
                    refreshCoverItems();
                }
            });
        }
    }

    public FeedItem getCurrent() {
        return currentItem;
    }

    public Section getSection() {
        return section;
    }

    static enum AnimationType {
        ZOOM, TRANSLATE_X, TRANSLATE_Y;
    }

    static enum AnimationDirection {
        NORMAL, OPPOSITE;
    }

    /**
     * Rebuilds the shuffled item list and fills storiesView with up to four shuffled author names,
     * one per line, plus a "more" line when there are over four. Example: six authors give four
     * names and the more line; zero authors give empty text.
     */
    void refreshCoverItems() {
        coverItems.clear();
        Set<String> authors = new HashSet<String>();
        section.getItemsLoaded();
        for (FeedItem item : section.getItems()) {
            collectCoverItems(item, authors);
        }
        // Reset so the index is in range for the new, possibly shorter list; a running cycle
        // continues with index 1 of it.
        currentIndex = 0;
        Collections.shuffle(coverItems);
        List<String> authorsList = new ArrayList<String>(authors);
        Collections.shuffle(authorsList);

        if (storiesView != null) {
            StringBuilder storiesBuilder = new StringBuilder();
            for (int i = 0, n = Math.min(4, authorsList.size()); i < n; i++) {
                if (i > 0) {
                    storiesBuilder.append('\n');
                }
                storiesBuilder.append(authorsList.get(i));
            }
            if (authorsList.size() > 4) {
                storiesBuilder.append('\n').append(getResources().getString(StringIds.cover_more_authors));
            }
            storiesView.setText(storiesBuilder);
        }

        LOG.debug("resetCoverStories %,d items", coverItems.size());
    }

    @Override
    public void onAttachedToWindow() {
        // Registers for section updates and builds the list at once, so the cover has items before
        // any update arrives.
        super.onAttachedToWindow();
        section.addListener(this);
        refreshCoverItems();
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters the listener added on attach, so a detached page is no longer refreshed.
        super.onDetachedFromWindow();
        section.removeListener(this);
    }
}
