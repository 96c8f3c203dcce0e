/*
 * The builder drops all targeting and ids, so every request it builds carries none.
 */
package com.google.android.gms.ads.admanager;

import java.util.List;

/**
 * Stand-in for Google Mobile Ads (not served here): an ad request with its targeting.
 */
public final class AdManagerAdRequest {
    private AdManagerAdRequest() {
    }

    public static final class Builder {
        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            return this;
        }

        public Builder setPublisherProvidedId(String id) {
            return this;
        }

        public Builder setNeighboringContentUrls(List<String> urls) {
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
