package androidx.palette.graphics;

import android.graphics.Bitmap;

/**
 * Stand-in for AndroidX Palette (androidx.palette is not on this build's class path): the
 * "dominant" colour is the average colour of a coarse sample of the bitmap's pixels.
 */
public final class Palette {
    private final Integer dominant;

    private Palette(Integer dominant) {
        this.dominant = dominant;
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    public int getDominantColor(int defaultColor) {
        return dominant != null ? dominant : defaultColor;
    }

    public static final class Builder {
        private final Bitmap bitmap;

        Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Palette generate() {
            if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                return new Palette(null);
            }
            long r = 0, g = 0, b = 0;
            int n = 0;
            int stepX = Math.max(1, bitmap.getWidth() / 16);
            int stepY = Math.max(1, bitmap.getHeight() / 16);
            for (int y = 0; y < bitmap.getHeight(); y += stepY) {
                for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                    int c = bitmap.getPixel(x, y);
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
            }
            return new Palette(0xff000000 | ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n));
        }
    }
}
