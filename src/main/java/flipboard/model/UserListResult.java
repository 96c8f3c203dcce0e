package flipboard.model;

import java.util.List;

import json.BaseModel;

/** A page of users (followers, suggested follows); pageKey asks for the next one, null at the end. */
public class UserListResult extends BaseModel {
    public List<FeedSectionLink> items;
    public String pageKey;
}
