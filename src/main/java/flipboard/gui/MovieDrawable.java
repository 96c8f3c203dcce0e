/*
 * Plays an android.graphics.Movie as a looping Drawable. Each draw advances the movie clock by the
 * real time elapsed and renders the current frame into a private RGB_565 bitmap. That bitmap is
 * then drawn center-cropped into the bounds. While the drawable is running, each draw posts a
 * delayed invalidate, which keeps the next frame coming. stop only clears the flag, so the chain
 * ends after the next draw.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import flipboard.service.FlipboardManager;

public class MovieDrawable extends Drawable implements Animatable {
    private final Movie movie;
    private final Bitmap frameBitmap;
    private final Canvas frameCanvas;
    private final int duration;
    private long lastDrawTime;
    private int currentTime;
    private boolean running;
    private Rect bounds;

    public MovieDrawable(Movie movie) {
        this.movie = movie;
        // Frames are rendered at the movie's native size; scaling happens only when the bitmap is
        // copied to the target canvas.
        frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.RGB_565);
        frameCanvas = new Canvas(frameBitmap);
        duration = movie.duration();
        bounds = getBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        long fromTime = SystemClock.elapsedRealtime();
        // lastDrawTime is 0 until the first draw, so the clock starts advancing on the second
        // draw. A duration of 0 never advances it.
        if (duration > 0 && lastDrawTime > 0) {
            currentTime += fromTime - lastDrawTime;
            // The modulo wraps playback. With duration 1000, currentTime 950 plus 100 elapsed
            // gives 50.
            currentTime %= duration;
            movie.setTime(currentTime);
        }
        movie.draw(frameCanvas, 0, 0);

        canvas.save();
        int availWidth = bounds.width();
        int availHeight = bounds.height();
        // The larger ratio fills the whole bounds and crops the overflow. Bounds of 200x100 with a
        // 100x100 movie give scale 2, a 200x200 frame and an offsetY of -50.
        float scale = Math.max(availWidth / (float) movie.width(), availHeight / (float) movie.height());
        int scaledWidth = (int) (movie.width() * scale);
        int scaledHeight = (int) (movie.height() * scale);
        int offsetX = (availWidth - scaledWidth) / 2;
        int offsetY = (availHeight - scaledHeight) / 2;
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(frameBitmap, 0, 0, null);
        canvas.restore();

        lastDrawTime = fromTime;
        if (isRunning()) {
            // Set the next frame to be drawn after the proper amount of time has passed
            FlipboardManager.getInstance2().postDelayedRunnable(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            }, 44);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public boolean isRunning() {
        // A movie with zero duration never counts as running, so no redraw chain is scheduled for
        // it.
        return movie.duration() > 0 && running;
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public void start() {
        running = true;
        // The invalidate triggers the draw that starts the posted redraw chain.
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
    }
}
