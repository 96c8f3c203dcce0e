/*
 * Common status and error fields, such as success, codes and messages, shared by response models
 * that extend it.
 */
package flipboard.model.flapresponse;

import json.BaseModel;

public class FlipboardBaseResponse extends BaseModel {
    public boolean success;
    public int code;
    public long time;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
}
