package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** A page of the user's lists (thanks lists, local lists): the sections. */
public class MyListResult extends FlipboardBaseResponse {
    public List<FeedSection> items;
}
