package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Education messages for the user (v1/users/edu): the users' messages as sent. */
public class UserCommsResponse extends FlipboardBaseResponse {
    public List<UserInfo> items;
    /** The messages (edus) themselves. */
    public List<UserCommsItem> results = new java.util.ArrayList<>();
}
