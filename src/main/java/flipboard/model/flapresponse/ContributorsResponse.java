package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSection;

/** A page of a magazine's or community's contributors; pageKey asks for the next one. */
public class ContributorsResponse extends FlipboardBaseResponse {
    public List<FeedSection> contributors;
    public String pageKey;
}
