/*
 * Wraps the list of magazines returned by a request.
 */
package flipboard.model;

import java.util.List;

import json.BaseModel;

public class MagazineListResult extends BaseModel {
    public List<Magazine> magazines;
}
