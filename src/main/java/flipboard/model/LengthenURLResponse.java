/*
 * Response from a URL lengthening call; Result holds the returned link, type and URL.
 */
package flipboard.model;

import json.BaseModel;

public class LengthenURLResponse extends BaseModel {
    public int code;
    public Result result;
    public boolean success;
    public int time;

    public static class Result extends BaseModel {
        public String link;
        public String type;
        public String url;
    }
}
