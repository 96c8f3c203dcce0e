package flipboard.model;

import java.util.Map;

import json.BaseModel;

/**
 * One ad unit of a section's ad hints: the network it belongs to ("dfp", ...), the unit id there
 * and the key-values sent with each request for it.
 */
public class AdUnit extends BaseModel {
    public String type;
    public String unit_id;
    public Map<String, Object> kvs;
}
