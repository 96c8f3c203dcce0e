/*
 * Wraps a PIN string in a model object.
 */
package flipboard.model;

import json.BaseModel;

public class PinWrapper extends BaseModel {

    public String pin;
}
