package com.flipboard.bottomsheet;

/**
 * Stand-in for Flipboard's bottomsheet library (com.flipboard:bottomsheet-core), which Maven
 * Central doesn't serve: only the members the app calls.
 *
 * Called once a sheet is gone from its layout.
 */
public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
