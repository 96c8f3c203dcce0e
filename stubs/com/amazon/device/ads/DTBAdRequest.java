package com.amazon.device.ads;

/**
 * Stand-in for Amazon Publisher Services (not served here): every bid request answers "no fill".
 */
public class DTBAdRequest {
    public void putCustomTarget(String key, String value) {
    }

    public void setSizes(DTBAdSize... sizes) {
    }

    public void loadAd(DTBAdCallback callback) {
        callback.onFailure(new AdError("no fill"));
    }
}
