package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.model.flapresponse.FlipboardBaseResponse;
import json.BaseModel;

/**
 * The answer of sign-up, login and userInfo: the user id, the accounts (myServices), the
 * magazines the user owns, whether the user has a table of contents (hasToc) and the experiments
 * the server put the user in. Some login answers nest the user under userInfo; get() gives the
 * nested one when present.
 */
public class UserInfo extends FlipboardBaseResponse {
    public String userid;
    public UserInfo userInfo;
    public List<UserService> myServices;
    public List<Magazine> magazines;
    public boolean hasToc;
    public Map<String, Object> experiments;
    /**
     * The user's synced states when the revision asked for is not the latest; the one of type
     * "user" is the user state.
     */
    public List<UserState.State> states;
    /**
     * The user's counters (followers, flips...), kept in UserState.statistics.
     */
    public UserStatistics userState;
    public boolean privateProfile;
    public String email;
    public boolean confirmedEmail;
    public String username;
    public String realName;
    /**
     * Sent with a failed sign-up for an existing account (errorcode 1102 or 1107).
     */
    public LoginDetails loginDetails;

    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }

    /**
     * An answer without accounts and without states says nothing about the user.
     */
    public boolean empty() {
        return myServices == null && states == null;
    }

    public static class LoginDetails extends BaseModel {
        public int error;
        public String message;
    }
}
