/*
 * Response to a URL-shortening request, with the long URL nested in an optional meta object.
 */
package flipboard.model.flapresponse;

import json.BaseModel;

public class ShortenURLResponse extends FlipboardBaseResponse {
    public String result;
    public Meta meta;

    /**
     * Returns null when meta is absent; otherwise meta.url, which may itself be null.
     */
    public String getLongUrl() {
        if (meta != null) {
            return meta.url;
        }
        return null;
    }

    public static class Meta extends BaseModel {
        public String url;
    }
}
