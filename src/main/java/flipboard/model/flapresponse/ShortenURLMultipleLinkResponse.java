package flipboard.model.flapresponse;

/**
 * The short links of one article: the direct link to the article and the link to its Flipboard
 * preview page (used in mail text).
 */
public class ShortenURLMultipleLinkResponse extends FlipboardBaseResponse {
    public String articleDirectLink;
    public String articlePreviewLink;

    public String getArticleDirectLink() {
        return articleDirectLink;
    }

    public String getArticlePreviewLink() {
        return articlePreviewLink;
    }
}
