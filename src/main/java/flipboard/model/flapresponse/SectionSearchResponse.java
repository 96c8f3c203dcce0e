package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.SearchResultItem;

/** The sections a section search found. */
public class SectionSearchResponse extends FlipboardBaseResponse {
    public List<SearchResultItem> searchResultItems;
}
