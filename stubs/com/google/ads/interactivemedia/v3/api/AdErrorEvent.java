package com.google.ads.interactivemedia.v3.api;

/**
 * Stand-in for the IMA SDK's ad error event (Google IMA is not served here): the listener type
 * callers register; the stand-in loader never reports an error because it never requests an ad.
 */
public interface AdErrorEvent {

    interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
