package flipboard.model.flapresponse;

import java.util.List;

/** The topic groups offered for a board's topic. */
public class CustomizeBoardResponse extends FlipboardBaseResponse {
    public List<TopicGroup> groups;
}
