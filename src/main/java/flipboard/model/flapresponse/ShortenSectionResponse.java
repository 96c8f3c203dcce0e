/*
 * Response to a section-shortening request, with the permalink nested in an optional meta object.
 */
package flipboard.model.flapresponse;

import json.BaseModel;

public class ShortenSectionResponse extends FlipboardBaseResponse {
    public String result;
    public ShortenSectionResponseMeta meta;

    /**
     * Returns null when the response carried no meta, instead of throwing.
     */
    public String getPermalink() {
        if (meta != null) {
            return meta.permalink;
        }
        return null;
    }

    public static class ShortenSectionResponseMeta extends BaseModel {
        public String permalink;
    }
}
