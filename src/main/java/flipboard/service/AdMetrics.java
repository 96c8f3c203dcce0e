package flipboard.service;

import flipboard.model.Ad;

/**
 * Where UserSession and FlapClient send their simple ad metrics. AdManager answers them
 * (AdManager.logAdMetricSimple) once it has registered itself as the handler; until then a metric
 * is dropped.
 */
public final class AdMetrics {

    public interface Handler {
        void logAdMetricSimple(String metric, Ad ad, boolean relayAd, boolean trackingFlag);
    }

    private static volatile Handler handler;

    private AdMetrics() {
    }

    public static void setHandler(Handler newHandler) {
        handler = newHandler;
    }

    public static void logAdMetricSimple(String metric, Ad ad, boolean relayAd, boolean trackingFlag) {
        Handler current = handler;
        if (current != null) {
            current.logAdMetricSimple(metric, ad, relayAd, trackingFlag);
        }
    }
}
