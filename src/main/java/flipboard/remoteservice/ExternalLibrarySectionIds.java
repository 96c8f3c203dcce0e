/*
 * Looks up a section id for a category, the locale's country and a provider type in a remotely
 * cached JSON map. The remote file is checked for an update and read only when it reports ready.
 * Null comes back for an empty category, a null locale, a file that is not ready or empty, or a
 * key that is absent.
 */
package flipboard.remoteservice;

import flipboard.service.FlipboardManager;
import flipboard.service.RemoteFile;
import flipboard.util.FlipLogger;

import java.util.Locale;
import java.util.Map;

import dk.CollectionUtils;
import json.JsonUtil;

public class ExternalLibrarySectionIds {

    static public String getSectionIdForLibrary(String categoryId, Locale currentLocale, FLFeedItemContentProvider.ProviderType type) {
        String result = null;
        // Input is validated before the remote cache is touched, so bad arguments never trigger an
        // update check.
        if (categoryId==null || categoryId.length()==0 || currentLocale==null) {
            FlipLogger.log(FlipLogger.Level.ERROR, "Get section id null. Either categoryId is null/empty or locale is none");
            return result;
        }
        RemoteFile feedsMap = FlipboardManager.getInstance().getRemoteCache("externalLibraryFeeds.json");
        // checkForUpdate runs on every call; when the file is not ready yet this call returns null
        // instead of waiting.
        feedsMap.checkForUpdate();
        if(feedsMap.isReady()) {
            byte[] data = feedsMap.readContents();
            if (data != null) {
                Map parsed = JsonUtil.parse(data, Map.class);
                // Keys have the form <category>_<country>_<provider>
                String currentCountryCode = currentLocale.getCountry().toLowerCase(Locale.US);
                String providerName = type.toString().toLowerCase(Locale.US);
                // A locale without a country, such as a language-only one, would leave an empty
                // segment, so "unknown" stands in.
                if(currentCountryCode.length()==0) {
                    currentCountryCode = "unknown";
                }
                // For category "news", a locale with country "US" and a provider whose name
                // lowercases to "p", the key is "news_us_p"; a language-only locale gives
                // "news_unknown_p".
                String key = categoryId+"_"+currentCountryCode+"_"+providerName;
                result = CollectionUtils.getString(parsed, key, null);
                FlipLogger.log(FlipLogger.Level.DEBUG, "Found section for API lib [Key: %s] [result: %s]", key, result);
            } else {
                FlipLogger.log(FlipLogger.Level.ERROR, "Feeds file was supposed to be ready, but it had no data");
            }
        }
        else {
            FlipLogger.log(FlipLogger.Level.ERROR, "Get section id null. WatchFile not ready");
        }
        return result;
    }
}
