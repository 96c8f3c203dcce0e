package flipboard.model;

import java.util.List;

import json.BaseModel;

/**
 * The first-launch config (firstLaunch.json): the sections the topic picker starts with.
 */
public class ConfigFirstLaunch extends BaseModel {
    public List<FirstRunSection> TopicPickerDefaultSections;
    public List<FirstRunSection> DefaultSections;
}
