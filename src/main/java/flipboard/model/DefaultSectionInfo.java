package flipboard.model;

import json.BaseModel;

/**
 * One of the sections a new user starts with, as firstLaunchFeedDirect.json lists them per
 * language.
 */
public class DefaultSectionInfo extends BaseModel {
    public String remoteid;
    public String title;
    public String imageURL;
}
