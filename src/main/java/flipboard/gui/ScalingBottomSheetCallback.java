/*
 * Scales a bottom sheet down and shifts it as the sheet is dragged, but only outside tablet mode.
 * In tablet mode the sheet is left untouched.
 */
package flipboard.gui;

import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;

import dk.StringUtils;

import flipboard.service.FlipboardManager;

import com.flipboard.bottomsheet.BaseViewTransformer;

import res.ColorIds;

public class ScalingBottomSheetCallback extends BaseViewTransformer {
    @Override
    public void transformView(float start, float end, float position, BottomSheetLayout layout, View sheet) {
        if (!FlipboardManager.getInstance2().isTabletMode()) {
            // offset is start/position capped at 1. scale moves from 1 at offset 0 to 0.9 at
            // offset 1, so offset 0.5 gives 0.95.
            float offset = Math.min(start/position, 1);
            float scale = (1 - offset) + offset * .9f;

            sheet.setScaleX(scale);
            sheet.setScaleY(scale);

            // No hardware layer while the sheet is not scaled or is closed.
            if (start == 0f || start == layout.getHeight()) {
                layout.setBackgroundColor(Color.TRANSPARENT);
                StringUtils.setLayerType(sheet, View.LAYER_TYPE_NONE);
            } else {
                layout.setBackgroundColor(ContextCompat.getColor(sheet.getContext(), ColorIds.bottom_sheet_background));
                StringUtils.setLayerType(sheet, View.LAYER_TYPE_HARDWARE);
            }

            // The sheet moves up by half the height it lost and down by 20dp times offset. A
            // 1000px sheet at scale 0.9 with density 2 moves -50 + 40 = -10px.
            float translation = (-(sheet.getHeight() * (1 - scale)) / 2) + (20 * offset * sheet.getContext().getResources().getDisplayMetrics().density);
            sheet.setTranslationY(translation);
        }
    }
}
