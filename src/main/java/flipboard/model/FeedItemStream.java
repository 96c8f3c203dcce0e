package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Items answered without streaming: the items, in order. */
public class FeedItemStream extends FlipboardBaseResponse {
    public List<FeedItem> stream;
}
