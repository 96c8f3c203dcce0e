package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (not served here): which mediation adapter served an ad.
 */
public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return null;
    }
}
