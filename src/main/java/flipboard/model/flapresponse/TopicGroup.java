package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TopicInfo;
import json.BaseModel;

/** One titled group of topics offered when a board is customized. */
public class TopicGroup extends BaseModel {
    public String title;
    public List<TopicInfo> subsections;
}
