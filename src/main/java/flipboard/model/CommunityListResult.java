package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Answer of the community (group) calls: the communities, as magazines. */
public class CommunityListResult extends FlipboardBaseResponse {
    public List<Magazine> communities;
}
