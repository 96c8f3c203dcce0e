package com.flipboard.bottomsheet;

import android.view.View;

/**
 * Stand-in for Flipboard's bottomsheet library (com.flipboard:bottomsheet-core), which Maven
 * Central doesn't serve: only the members the app calls.
 *
 * Changes the content view behind a sheet as the sheet moves. translation is how far the sheet
 * stands out of the bottom of its layout, in pixels: 0 when hidden, maxTranslation when expanded,
 * peekedTranslation when peeked.
 */
public interface ViewTransformer {
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    /** Alpha, 0 to 1, of the dim drawn over the content view at this translation. */
    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
