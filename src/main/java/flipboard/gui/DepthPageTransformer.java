/*
 * Fades ViewPager pages in place instead of sliding them. Each page cancels its own scroll offset,
 * and its opacity falls with distance from center.
 */
package flipboard.gui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        // This cancels the pager's scroll. Position 0.5 on a 400px page gives a translation of
        // -200.
        page.setTranslationX(page.getWidth() * -position);

        if (position <= -1.0f || position >= 1.0f) {
            page.setAlpha(0f);
        } else if (position == 0f) {
            page.setAlpha(1f);
        } else {
            // position is between -1.0F & 0.0F OR 0.0F & 1.0F
            page.setAlpha(1 - Math.abs(position));
        }
    }
}
