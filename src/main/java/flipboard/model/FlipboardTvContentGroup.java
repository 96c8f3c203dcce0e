package flipboard.model;

/**
 * One group of the Flipboard TV home page, as the config lists it: either the remote id of a
 * section whose videos make a carousel, or a subhead of the premium content guide whose sections
 * make a grid ("" for categories, "Publishers").
 */
public class FlipboardTvContentGroup {
    public String remoteId;
    public String subhead;
}
