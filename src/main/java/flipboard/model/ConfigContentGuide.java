package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import json.BaseModel;

/** The content guide (contentGuide.json): its folders of sections and the editions the user can pick. */
public class ConfigContentGuide extends BaseModel {
    public List<ConfigFolder> sections;
    public List<ConfigEdition> editions = new ArrayList<>();
}
