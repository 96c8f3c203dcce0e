package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TopicInfo;

/** Topics recommended for new boards. Only an answer that has some is worth keeping. */
public class RecommendedBoards extends FlipboardBaseResponse {
    public List<TopicInfo> editorialResults;

    public boolean isValid() {
        return editorialResults != null && !editorialResults.isEmpty();
    }
}
