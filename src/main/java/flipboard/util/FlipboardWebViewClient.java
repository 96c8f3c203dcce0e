/*
 * Drives a WebView showing one FeedItem's article. shouldInterceptRequest serves resources from
 * the image loader or the download cache when offline or when config allows, adding to
 * FeedItemHelper's counters. shouldOverrideUrlLoading sends links to in-app handlers, mail, video,
 * other apps or external openers, and returns false only when the WebView itself should load the
 * URL. onPageFinished, markPaused and markResumed time how long it takes from an off-item page
 * finishing to the next finished load. inAdjustRedirectChain tracks whether loading is still
 * inside an adjust.com redirect chain.
 */
package flipboard.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.CustomToast;
import flipboard.gui.FLWebView;
import flipboard.model.FeedItem;
import flipboard.service.ConfigProvider;
import flipboard.service.FeedItemHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

import java.io.ByteArrayInputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import dk.StringUtils;

import app.startup.CrashReporter;
import app.startup.VideoIntents;

import res.StringIds;

import json.JsonUtil;

/**
 * Implements some default web client behavior like opening external URLs in an Intent.
 */
public class FlipboardWebViewClient extends WebViewClient {
    public static final FlipLogger log = FlipLogger.getLog("FLWebViewClient");
    private static final Pattern VIDEO_URL_PATTERN = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    protected Context context;
    private String tag;
    private PageListener listener;
    private boolean showErrorDialogs;
    /**
     * Starts true, so the first finished page decides; once it turns false it never becomes true
     * again for this client.
     */
    private boolean inAdjustRedirectChain = true;
    private final FeedItem item;
    /**
     * -1 means no timing is running. Otherwise it is the start time in milliseconds, moved forward
     * by any pauses.
     */
    private long loadStartTime = -1;
    private long totalLoadTime = 0;
    /**
     * -1 while not paused.
     */
    private long pausedAt = -1;
    /**
     * These config flags are read once in the constructor, so later config changes do not reach an
     * existing client.
     */
    private final boolean allowPreloadedContent;
    private final boolean allowImageSharing;
    private final boolean debugEnabled;

    public FlipboardWebViewClient(Context context, String tag, FeedItem item) {
        this(context, tag, item, true);
    }

    /**
     * Example: text/html; charset=utf-8 gives UTF-8. No charset parameter, or no content type at
     * all, gives null.
     */
    private static String getCharsetName(MediaType contentType) {
        if (contentType != null) {
            Charset cs = contentType.charset();
            if (cs != null) {
                return cs.name();
            }
        }
        return null;
    }

    /**
     * Rebuilds type/subtype without parameters, so text/html; charset=utf-8 becomes text/html.
     */
    private static String getMimeType(MediaType contentType) {
        if (contentType != null) {
            String type = contentType.type();
            String subType = contentType.subtype();
            if (type != null && subType != null) {
                return type + '/' + subType;
            } else {
                return type;
            }
        }
        return null;
    }

    /**
     * Uses a non-empty from query parameter, or articleDetailView otherwise; a null uri also gets
     * the default.
     */
    private static String getFromParameter(Uri uri) {
        String inFrom = null;
        if (uri != null) {
            String queryParam = uri.getQueryParameter("from");
            if (!TextUtils.isEmpty(queryParam)) {
                inFrom = queryParam;
            }
        }
        if (inFrom == null) {
            inFrom = "articleDetailView";
        }
        return inFrom;
    }

    /**
     * True only when both the page's original URL and the item are non-null and the URL matches
     * none of the item's open, source or AMP URLs. With no item, every page counts as on-item.
     */
    private boolean isOffItemUrl(WebView view) {
        String url = view.getOriginalUrl();
        return url != null && item != null && !url.equals(item.getOpenURL()) && !url.equals(item.getSourceURL()) && !url.equals(item.getSourceAMPURL());
    }

    /**
     * Only the encoded path is checked, so a query string does not matter: /a.png?w=100 counts.
     * The check is case-sensitive, so /a.PNG does not.
     */
    private static boolean isImageUrl(HttpUrl url) {
        String path = url.encodedPath();
        return path.endsWith("jpg") || path.endsWith("jpeg") || path.endsWith("png") || path.endsWith("gif");
    }

    /**
     * Image URLs go through the image loader's blocking load; all others are looked up only in the
     * download cache. A response is built only when there is at least one byte and a MIME type,
     * and otherwise null lets the request go to the network. The counter pair is chosen by the
     * returned MIME type, not by the URL: a .png path served as text/html counts as preloaded.
     */
    private WebResourceResponse loadCachedResponse(HttpUrl url) {
        byte[] bytes;
        Pair<byte[], MediaType> p;
        if (isImageUrl(url)) {
            p = ImageLoader.createRequestFactory(context).fromUrl(url.toString()).loadBlocking();
        } else {
            p = DownloadCache.fetchBytesFromCache(url.toString());
        }

        String type = null;
        String charset = null;
        if (p != null) {
            bytes = p.first;
            type = getMimeType(p.second);
            charset = getCharsetName(p.second);
        } else {
            bytes = null;
        }

        AtomicInteger usageCounter;
        AtomicLong bytesCounter;
        WebResourceResponse response = null;
        if (bytes != null && type != null) {
            long byteCount = bytes.length;
            if (byteCount > 0) {
                if (type.startsWith("image")) {
                    usageCounter = FeedItemHelper.imageShareCount;
                    bytesCounter = FeedItemHelper.imageShareBytes;
                } else {
                    usageCounter = FeedItemHelper.preloadedCount;
                    bytesCounter = FeedItemHelper.preloadedBytes;
                }
                usageCounter.incrementAndGet();
                bytesCounter.addAndGet(byteCount);
                response = new WebResourceResponse(type, charset, new ByteArrayInputStream(bytes));
            }
        }
        return response;
    }

    public long getTotalLoadTime() {
        return totalLoadTime;
    }

    /**
     * A second call before markResumed replaces the earlier mark.
     */
    public void markPaused() {
        pausedAt = System.currentTimeMillis();
    }

    /**
     * Moves a running start time forward by the pause so the pause is not counted. Example: start
     * 10000, paused at 12000, resumed at 15000 gives start 13000, so a finish at 16000 reports
     * 3000 ms instead of 6000. Without an earlier markPaused it does nothing.
     */
    public void markResumed() {
        if (pausedAt >= 0) {
            long pauseDuration = System.currentTimeMillis() - pausedAt;
            log.debug("Site was paused for: %s ms", pauseDuration);
            if (loadStartTime >= 0) {
                loadStartTime += pauseDuration;
            }
            pausedAt = -1;
        }
    }

    /**
     * Handles a flipboard: URL inside the app.
     *
     * @param data the part of the URL that comes after flipboard:
     * @param uri the parsed flipboard: URL
     * @return true if the URL was handled.
     */
    protected boolean handleFlipboardUrl(String data, Uri uri, WebView view) {
        // Sign-out casts context to FlipboardActivity, so the client must have been built with
        // one. Every other flipboard: URL goes to FlipboardUrlHandler with the page's from
        // parameter.
        if ("request-app-sign-out".equals(data)) {
            FlipboardManager.getInstance().logoutAndRestart((FlipboardActivity) context);
            return true;
        }
        return FlipboardUrlHandler.handleUrl(context, uri, getFromParameter(uri), null);
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * Empty hook for subclasses. shouldOverrideUrlLoading calls it when a link is handed outside
     * the WebView while still inside the adjust.com redirect chain.
     */
    public void onNavigationHandled() {
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        FlipboardManager.getInstance().getNetworkManager().onUrlLoaded(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Ends a running timing only for an item-backed page at progress 100; partial finishes
        // leave the start time in place. The elapsed time is added to totalLoadTime and passed to
        // the listener.
        if (loadStartTime > -1) {
            if (item != null) {
                if (view.getProgress() == 100) {
                    long now = System.currentTimeMillis();
                    long timeSpent = now - loadStartTime;
                    totalLoadTime += timeSpent;
                    if (listener != null) {
                        listener.onTimeSpent(timeSpent);
                    }
                    loadStartTime = -1;
                }
            }
        }

        // Once out of the redirect chain, a fully loaded page away from the item's URLs tells the
        // listener it stalled and restarts timing from now. This runs after any timing ended
        // above.
        if (!inAdjustRedirectChain && isOffItemUrl(view)) {
            if (view.getProgress() == 100) {
                if (listener != null) {
                    listener.onPageStalled();
                }
                loadStartTime = System.currentTimeMillis();
            }
        }

        // Stays in the chain only if the URL parses, host() is adjust.com and query() contains deep_link
        // or redirect. The trailing & keeps a false value false.
        HttpUrl parsedUrl = HttpUrl.parse(url);
        inAdjustRedirectChain =
                parsedUrl != null && "adjust.com".equals(parsedUrl.host())
                        && (String.valueOf(parsedUrl.query()).contains("deep_link")
                        || String.valueOf(parsedUrl.query()).contains("redirect")) & inAdjustRedirectChain;

        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageFinished - Url: %s", url));
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FlipboardManager.getInstance().getNetworkManager().onUrlLoaded(url);
        // onItem is the opposite of isOffItemUrl, so it is true when there is no item or no
        // original URL yet.
        if (listener != null) {
            listener.onPageStarted2(url, !isOffItemUrl(view));
        }

        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageStarted - Url: %s", url));
        }
    }

    /**
     * This overload exists only from API 23, so older devices never call it.
     */
    @TargetApi(23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        int errorCode = error.getErrorCode();
        String description = error.getDescription().toString();
        String failingUrl = request.getUrl().toString();
        log.debug("Error code: %d - %s - %s", errorCode, description, failingUrl);
        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedError: %d Description: %s", errorCode, description));
        }
        // ignore errors that are not for main page
        if (showErrorDialogs && failingUrl.equals(view.getUrl())) {
            // Only a failure of the page's main URL gets here. The page is replaced with
            // about:blank, and the toast text depends on whether any network is available. The
            // cast requires context to be a FlipboardActivity.
            view.loadUrl("about:blank");
            if (!FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
                CustomToast.showToastOnActivity((FlipboardActivity) context, context.getResources().getString(StringIds.general_error_no_network));
            } else {
                CustomToast.showToastOnActivity((FlipboardActivity) context, context.getResources().getString(StringIds.general_error_couldnt_load_webpage));
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedHttpError: %s", errorResponse.getReasonPhrase()));
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedSslError: %s", error.toString()));
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String urlStr = request.getUrl().toString();
        WebResourceResponse response = null;
        HttpUrl url = null;
        try {
            url = HttpUrl.parse(urlStr);
        } catch (Throwable t) {
            CrashReporter.reportThrowable(t, null);
        }
        // The cache is tried when offline, when preloaded content is allowed (for any URL), or for
        // image paths when image sharing is allowed. Example: online with only image sharing on,
        // /a.css goes to the network while /a.jpg is looked up.
        boolean offline =  !FlipboardManager.getInstance().getNetworkManager().isConnected();
        boolean images = allowImageSharing && url != null && FlipboardWebViewClient.isImageUrl(url);
        boolean enableCache = offline || allowPreloadedContent ||images;
        // WebView calls this off the UI thread, so the blocking image load does not stall the UI.
        // Debug users always skip the cache. Any exception is reported, and the request falls
        // through.
        if (!debugEnabled && enableCache && url != null) {
            try {
                response = loadCachedResponse(url);
            } catch (Throwable t) {
                CrashReporter.reportThrowable(t, null);
            }
        }
        // A null response goes to the default handling, which lets WebView load the URL itself.
        return response == null ? super.shouldInterceptRequest(view, urlStr) : response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file://")) {
            return true;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (FLWebView.supportedSchemes.contains(scheme)) {
            if (url.startsWith("flipboard:")) {
                // True is returned whatever handleFlipboardUrl reports, so flipboard: links never
                // load in the page.
                handleFlipboardUrl(url.substring("flipboard:".length()), uri, view);
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/html");
                intent.setData(Uri.parse(url));
                if (StringUtils.isIntentSafe(context, intent)) {
                    context.startActivity(intent);
                } else if (showErrorDialogs) {
                    CustomToast.showToastOnActivity((FlipboardActivity) context, context.getString(StringIds.android_intent_activitynotfoundexception_email));
                }
                return true;
            } else if (FlipboardUrlHandler.handleUrl(context, uri, "detail", null)) {
                return true;
            } else if (VIDEO_URL_PATTERN.matcher(url).find()) {
                String sectionId = item != null ? item.getSectionID() : null;
                String itemId = item != null ? item.getIdString() : null;
                VideoIntents.openVideo(context, sectionId, null, itemId, null, url, "detail", false, false, null);
                return true;
            }
            // Looks for another app for the URL, skipping the configured blacklist. If starting it
            // throws, false lets the WebView load the URL. With no app found, control reaches the
            // final false.
            Intent intent = StringUtils.getAppIntentForUrl(context, url, FlipboardManager.getInstance().getAppResources().getString(StringIds.is_mini_app), ConfigProvider.getConfigSetting().getWebViewAppIntentBlacklist());
            if (intent != null) {
                try {
                    context.startActivity(intent);
                    if (inAdjustRedirectChain) {
                        onNavigationHandled();
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            // URLs with schemes the WebView does not support never load in it: every path returns
            // true, and schemes that are neither intent nor external are dropped.
            boolean handled = false;
            if ("intent".equals(scheme)) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // With the browsable category added and component and selector cleared, the
                    // page cannot target a specific component. Only activities that accept
                    // browsable links can receive it.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (StringUtils.isIntentSafe(context, intent)) {
                        context.startActivity(intent);
                        handled = true;
                    } else {
                        // With no app able to open it, the page's http or https browser_fallback_url
                        // loads in this view. handled stays false, so onNavigationHandled is skipped.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        String fallbackScheme = fallbackUrl != null ? Uri.parse(fallbackUrl).getScheme() : null;
                        if ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme)) {
                            view.loadUrl(fallbackUrl);
                        } else {
                            // A missing or non-web fallback still counts as handled, so
                            // onNavigationHandled can run even though nothing opened.
                            handled = true;
                        }
                    }
                } catch (URISyntaxException e) {
                    FlipLogger.main.errorThrowable(e);
                    CustomToast.showToastOnActivity((FlipboardActivity) context, context.getString(StringIds.invalid_link_message));
                    handled = true;
                }
            } else if (FLWebView.externalSchemes.contains(scheme)) {
                StringUtils.openExternally(context, uri);
                handled = true;
            }
            if (handled && inAdjustRedirectChain) {
                onNavigationHandled();
            }
            return true;
        }

        return false;
    }

    private FlipboardWebViewClient(Context context, String tag, FeedItem item, boolean showErrorDialogs) {
        // debugEnabled is true when the current user's uid is on the config's debug list. It turns
        // on Crashlytics logging and turns off cache interception. Only the public constructor
        // calls this one, so showErrorDialogs is always true.
        debugEnabled = ConfigProvider.getConfigSetting().getDebugUsers().contains(FlipboardManager.getInstance().getCurrentUser().uid);
        this.context = context;
        this.showErrorDialogs = showErrorDialogs;
        this.tag = tag;
        this.item = item;
        allowPreloadedContent = ConfigProvider.getConfigSetting().getAllowUsingPreloadedArticleContent();
        allowImageSharing = ConfigProvider.getConfigSetting().getAllowSharingImageData();

         if (debugEnabled) {
             FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - constructor - item: %s", JsonUtil.toJson(item)));
         }
    }


    /**
     * Receives page events: onPageStarted2 from onPageStarted, and onPageStalled and onTimeSpent
     * (in milliseconds) from onPageFinished.
     */
    public interface PageListener {
        /**
         * @param url     the URL that is starting to load.
         * @param onItem  false if the page's original URL differs from the item's URLs.
         */
        void onPageStarted2(String url, boolean onItem);

        void onLoadingChanged(boolean loading);

        void onPageStalled();

        void onTimeSpent(long l);
    }
}
