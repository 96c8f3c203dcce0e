/*
 * Holds the fields of an ad report and wraps itself, under report, in an
 * AdReportingBodyFlapWrapper to form the request body. toString shows only the title, advertiser
 * and unit id.
 */
package flipboard.model;

import json.BaseModel;

/** What a report of an ad says about it (sent to social/flagAd). */
public class AdReportingBody extends BaseModel {
    public String adTitle;
    public String adMessage;
    public String advertiser;
    public String adResponseInfo;
    public String sourceUrl;
    public String localImageItemType;
    public String remoteImageItemType;
    public String alternateAdId;
    public String alternateClickUrl;
    public String unitId;

    /**
     * Every argument is stored as given, nulls included, with no checks.
     */
    public AdReportingBody(String adTitle, String adMessage, String advertiser, String adResponseInfo, String sourceUrl,
                           String localImageItemType, String remoteImageItemType, String alternateAdId,
                           String alternateClickUrl, String unitId) {
        this.adTitle = adTitle;
        this.adMessage = adMessage;
        this.advertiser = advertiser;
        this.adResponseInfo = adResponseInfo;
        this.sourceUrl = sourceUrl;
        this.localImageItemType = localImageItemType;
        this.remoteImageItemType = remoteImageItemType;
        this.alternateAdId = alternateAdId;
        this.alternateClickUrl = alternateClickUrl;
        this.unitId = unitId;
    }

    /**
     * Each call makes a new wrapper that points at this same object, so later changes to its
     * fields show through any wrapper already made.
     */
    public AdReportingBodyFlapWrapper getWrapper() {
        AdReportingBodyFlapWrapper wrapper = new AdReportingBodyFlapWrapper();
        wrapper.report = this;
        return wrapper;
    }

    @Override
    public String toString() {
        // The message, URLs, ids and response info are left out of this text form.
        return "AdReportingBody{adTitle=" + adTitle + ", advertiser=" + advertiser + ", unitId=" + unitId + "}";
    }
}
