package flipboard.model;

import java.util.List;

import com.flipboard.networking.flap.data.SearchResultCategory;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Section search answered with nostream: the result categories, in order. */
public class SearchResultStream extends FlipboardBaseResponse {
    public List<SearchResultCategory> stream;
}
