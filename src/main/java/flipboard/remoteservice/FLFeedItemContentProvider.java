package flipboard.remoteservice;

/**
 * Serves Flipboard feed items to an outside library app. Each partner library is a provider type;
 * its lowercased name is the last part of the keys in externalLibraryFeeds.json.
 */
public class FLFeedItemContentProvider {
    public enum ProviderType {
        SAMSUNG
    }
}
