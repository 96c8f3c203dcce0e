package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for the Adjust SDK (not served here): the config keeps nothing, since no session
 * starts and no listener is ever called.
 */
public class AdjustConfig {
    public AdjustConfig(Context context, String appToken, String environment) {
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
    }
}
