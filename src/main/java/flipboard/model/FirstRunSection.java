/*
 * Describes a section offered on first run: its title, remote id, image names, feed type and
 * whether it starts selected.
 */
package flipboard.model;

import json.BaseModel;

public class FirstRunSection extends BaseModel {
    public String title;
    public String remoteid;
    public String imageURL;
    public String feedType;
    public boolean preselected;
    public String selectedImageName;
    public String maskImageName;
}
