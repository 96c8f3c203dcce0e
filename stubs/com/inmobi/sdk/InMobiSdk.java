package com.inmobi.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the InMobi SDK (not served here): only the members the app calls. InMobi serves no
 * ads here, so the consent it is handed has nothing to apply to and is dropped.
 */
public final class InMobiSdk {
    private InMobiSdk() {
    }

    public static void updateGDPRConsent(JSONObject consentObject) {
    }
}
