/*
 * Crops a bitmap to its centred square, paints that square as an antialiased circle through a
 * shader, and, when the border width is positive, strokes a ring of the border colour on top. As a
 * Picasso Transformation, its key() lets the image cache tell results with different border
 * settings apart.
 */
package app.startup;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

        private int borderWidth;
        private int borderColor;

        public CircleTransform(int borderWidth, int borderColor) {
            this.borderWidth = borderWidth;
            this.borderColor = borderColor;
        }

        /**
         * The cache key joins the width and colour as decimal strings; for example, width 4 and
         * colour -1 give "4-1".
         */
        @Override
        public String key() { return String.valueOf(borderWidth) + String.valueOf(borderColor); }

        @Override
        public Bitmap transform(Bitmap source) {
            int width = source.getWidth();
            int height = source.getHeight();
            int size = Math.min(width, height);

            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            if (width != height) {
                // source isn't square, move to center
                Matrix matrix = new Matrix();
                // Shifts the shader so the middle square is the part drawn. For a 200 × 100
                // source, size is 100 and the offset is (-50, 0).
                matrix.setTranslate(-(width - size) / 2, -(height - size) / 2);
                shader.setLocalMatrix(matrix);
            }
            Paint paint = new Paint();
            paint.setShader(shader);
            paint.setAntiAlias(true);
            float r = size / 2f;
            // The fill radius is inset by half the border width because a stroke is centred on its
            // path. With size 100 and border 4, the ring spans radius 46 to 50 and reaches the
            // bitmap edge.
            float ri = (size - borderWidth) / 2f;
            Canvas canvas = new Canvas(output);
            canvas.drawCircle(r, r, ri, paint);

            if (borderWidth > 0) {
                Paint borderPaint = new Paint();
                borderPaint.setColor(borderColor);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setAntiAlias(true);
                borderPaint.setStrokeWidth(borderWidth);
                canvas.drawCircle(r, r, ri, borderPaint);
            }

            // The input is recycled because a new bitmap is returned, as Picasso requires, so
            // source must not be touched afterwards.
            source.recycle();
            return output;
        }
}
