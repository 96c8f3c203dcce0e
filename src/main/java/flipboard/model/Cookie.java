package flipboard.model;

import json.BaseModel;

/**
 * A web cookie the server hands out with an account (UserService.cookies); the web view sets
 * each one as "name=value" on its domain.
 */
public class Cookie extends BaseModel {
    public String name;
    public String value;
    public String domain;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }
}
