package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSectionLink;
import json.BaseModel;

/** A section's content guide: titled groups of sections. */
public class ContentGuideResponse extends FlipboardBaseResponse {
    public List<Group> groups;

    public static class Group extends BaseModel {
        public String title;
        public List<FeedSectionLink> sections;
    }
}
