package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import json.BaseModel;

/**
 * Ad hints of a section: the ad units it may request ads from.
 */
public class AdHints extends BaseModel {
    public List<AdUnit> units = new ArrayList<>();
}
