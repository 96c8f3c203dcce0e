/*
 * Response envelope for an ad request, holding status, time and a list of Ad objects.
 */
package flipboard.model;

import java.util.List;

import json.BaseModel;

public class FlintObject extends BaseModel {
    public int code;
    public boolean success;
    public List<Ad> ads;
    public long time;
}
