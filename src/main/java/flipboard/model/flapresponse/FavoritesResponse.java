package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSection;
import json.BaseModel;

/** The home carousel favorites with their version, and the sections the user opted out of. */
public class FavoritesResponse extends FlipboardBaseResponse {
    public List<FeedSection> results;
    public OptOut optOut;
    public int version;

    public static class OptOut extends BaseModel {
        public List<FeedSection> feedSections;
    }
}
