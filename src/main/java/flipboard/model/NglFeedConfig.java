package flipboard.model;

import json.BaseModel;

/**
 * Layout settings the server sends for a section shown as a scrolling (NGL) feed: a cover header
 * built from these values instead of the first item, numbering of the first ten items, and the
 * header brackets.
 */
public class NglFeedConfig extends BaseModel {
    public String headerImageURL;
    public String headerAuthorRemoteId;
    public String headerAuthorAvatarURL;
    public String headerDescription;
    public String headerAuthorName;
    public boolean numberFirst10Items;
    public boolean hideHeaderBrackets;
}
