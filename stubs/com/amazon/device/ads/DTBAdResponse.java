package com.amazon.device.ads;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for Amazon Publisher Services (not served here): a bid response, which carries no
 * targeting since no bids are made.
 */
public class DTBAdResponse {
    public Map<String, Object> getDefaultDisplayAdsRequestCustomParams() {
        return Collections.emptyMap();
    }
}
