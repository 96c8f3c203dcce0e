/*
 * Logs one HTTP request: URL, timing, sizes, status, method and response. Its static helpers
 * classify URLs, and clear() resets the entry so it can be used again.
 */
package flipboard.model;

import flipboard.service.DebugOverrides;

import java.util.Map;

import json.BaseModel;

public class RequestLogEntry extends BaseModel {

    public String url;

    public long startTimeUTC;

    public long timeTakenMillis;

    public int statusCode;

    public long postBodySizeBytes;

    public long responseSizeBytes;

    public String flJobId;

    public String httpMethod;

    public boolean finished;
    public Map<String, Object> response;

    public static boolean isAdApiRequest(String url) {
        String defaultDebugBaseUrl = DebugOverrides.getDefaultBaseUrl();
        String currentBaseUrl = DebugOverrides.getBaseUrl();
        // True only for URLs that pass isFlipboardApiRequest and also contain either the default
        // base URL or the current one from DebugOverrides.
        return isFlipboardApiRequest(url) && (url.contains(defaultDebugBaseUrl) || url.contains(currentBaseUrl));
    }

    public static boolean isFlipboardApiRequest(String url) {
        // Needs a non-null URL that contains the service's domain and none of the four excluded
        // substrings, which are a content host, two tool hosts and a static path.
        return url != null &&
                url.contains("flipboard.com")
                && !url.contains("cdn.flipboard.com")
                && !url.contains("flipboard.atlassian.net")
                && !url.contains("https://bugbot.flipboard.com")
                && !url.contains("flipboard.com/v1/static");
    }

    public boolean isFlipboardApiRequest() {
        return isFlipboardApiRequest(url);
    }

    /**
     * Resets every field to its default, so a reused entry keeps no data from an earlier request.
     */
    public void clear() {
        startTimeUTC = 0;
        url = null;
        timeTakenMillis = 0;
        statusCode = 0;
        postBodySizeBytes = 0;
        flJobId = null;
        httpMethod = null;
        finished = false;
        responseSizeBytes = 0;
        response = null;
    }
}
