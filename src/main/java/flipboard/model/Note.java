package flipboard.model;

import java.util.List;

import json.BaseModel;

/**
 * A short note the server attaches to an item or a section, such as the reason it is shown
 * ("Because you follow #Travel"): its text and the sections it names.
 */
public class Note extends BaseModel {
    public String text;
    public List<FeedSectionLink> sectionLinks;
}
