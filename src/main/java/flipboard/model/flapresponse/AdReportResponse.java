package flipboard.model.flapresponse;

/** Answer of social/flagAd: where to upload the screenshot, when one was asked for. */
public class AdReportResponse extends FlipboardBaseResponse {
    public String presignedUrl;
}
