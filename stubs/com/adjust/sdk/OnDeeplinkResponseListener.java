package com.adjust.sdk;

import android.net.Uri;

/**
 * Stand-in for the Adjust SDK (not served here): told of a deferred deep link.
 */
public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
