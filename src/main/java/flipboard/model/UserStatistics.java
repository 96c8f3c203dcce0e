package flipboard.model;

import java.util.Objects;

import json.BaseModel;

/**
 * The user's counters as userInfo may carry them (the "userState" field of UserInfo). The session
 * keeps the last one in UserState.statistics and saves it again only when it changed.
 */
public class UserStatistics extends BaseModel {
    public int followers;
    public int following;
    public int magazines;
    public int flips;
    public int likes;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserStatistics)) {
            return false;
        }
        UserStatistics other = (UserStatistics) o;
        return followers == other.followers && following == other.following && magazines == other.magazines
                && flips == other.flips && likes == other.likes;
    }

    @Override
    public int hashCode() {
        return Objects.hash(followers, following, magazines, flips, likes);
    }
}
