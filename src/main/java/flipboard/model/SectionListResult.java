package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** A page of a service's section lists: the sections and the key of the next page. */
public class SectionListResult extends FlipboardBaseResponse {
    public List<ConfigSection> items;
    public String pageKey;

    public List<ContentDrawerListItem> getItems() {
        return items != null ? new ArrayList<ContentDrawerListItem>(items) : null;
    }
}
