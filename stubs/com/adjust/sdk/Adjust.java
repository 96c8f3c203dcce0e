package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the Adjust SDK (not served here): only the members the app calls. Nothing is
 * tracked; there is never an attribution, so getAttribution returns an empty one.
 */
public final class Adjust {
    private Adjust() {
    }

    public static void onCreate(AdjustConfig config) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void trackEvent(AdjustEvent event) {
    }

    public static void addSessionCallbackParameter(String key, String value) {
    }

    public static void appWillOpenUrl(Uri url, Context context) {
    }

    public static AdjustAttribution getAttribution() {
        return new AdjustAttribution();
    }
}
