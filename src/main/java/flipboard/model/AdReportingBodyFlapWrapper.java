package flipboard.model;

import json.BaseModel;

/** The JSON body of social/flagAd. */
public class AdReportingBodyFlapWrapper extends BaseModel {
    public AdReportingBody report;
}
