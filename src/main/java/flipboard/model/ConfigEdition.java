package flipboard.model;

import json.BaseModel;

/**
 * One edition of the content guide (a language and locale the guide is offered in), as listed in
 * the guide's "editions".
 */
public class ConfigEdition extends BaseModel {
    public String displayName;
    public String language;
    public String locale;
    /** Set on the edition the server picked for this device. */
    public boolean currentEdition;
}
