package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK (not served here): told when the attribution changes.
 */
public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
