/*
 * Generic response envelope holding a typed result plus status, error code, messages and time.
 */
package flipboard.model;

import json.BaseModel;

public class FlapObjectResult<T> extends BaseModel {

    public T result;
    public int errorcode;
    public boolean success;
    public String errormessage;
    public int code;
    public String displaymessage;
    public String message;
    public long time;
}
