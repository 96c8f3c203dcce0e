package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' MediaContent (Play services ads are not served by Maven
 * Central). Only the members the app calls. The stand-in ad loaders never fill, so no instance
 * of this is ever handed to the app.
 */
public interface MediaContent {
    boolean hasVideoContent();

    float getAspectRatio();
}
