package flipboard.model.flapresponse;

import java.util.List;

import json.BaseModel;

/** Unread notification counts, one per section. */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {
    public List<SectionCount> results;

    /** The unread count of the section with that remote id, 0 when the answer names none. */
    public int getUnreadCount(String sectionId) {
        if (results != null && sectionId != null) {
            for (SectionCount count : results) {
                if (sectionId.equals(count.sectionid)) {
                    return count.unreadCount;
                }
            }
        }
        return 0;
    }

    public static class SectionCount extends BaseModel {
        public String sectionid;
        public int unreadCount;
    }
}
