package com.google.android.gms.ads.formats;

/**
 * Stand-in for Google Mobile Ads (not served here): options for banner views loaded through an AdLoader.
 */
public final class AdManagerAdViewOptions {
    private AdManagerAdViewOptions() {
    }

    public static final class Builder {
        public AdManagerAdViewOptions build() {
            return new AdManagerAdViewOptions();
        }
    }
}
