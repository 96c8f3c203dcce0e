package com.flipboard.bottomsheet;

import android.view.View;

/**
 * Stand-in for Flipboard's bottomsheet library (com.flipboard:bottomsheet-core), which Maven
 * Central doesn't serve: only the members the app calls.
 *
 * A transformer whose dim grows with the sheet, up to MAX_DIM_ALPHA when it is expanded.
 */
public abstract class BaseViewTransformer implements ViewTransformer {
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        if (maxTranslation <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, translation / maxTranslation)) * MAX_DIM_ALPHA;
    }
}
