package com.google.android.gms.ads.nativead;

import java.util.List;

/**
 * Stand-in for Google Mobile Ads' NativeCustomFormatAd (Play services ads are not served by
 * Maven Central). Only the members the app calls. The stand-in ad loaders answer with no fill,
 * so no custom-format ad is ever loaded.
 */
public interface NativeCustomFormatAd {
    String getCustomFormatId();

    List<String> getAvailableAssetNames();

    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    void performClick(String assetName);

    void recordImpression();

    void destroy();

    DisplayOpenMeasurement getDisplayOpenMeasurement();

    interface DisplayOpenMeasurement {
        boolean setView(android.view.View view);

        boolean start();
    }

    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
