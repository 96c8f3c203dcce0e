/*
 * Configures a WebView for the app: JavaScript only when the config allows it, DOM storage, an app
 * user agent, and the cookies of every account of the current user. loadUrl hands unsupported
 * schemes to another app when one can take them, moves work to the main thread, and adds app,
 * language and Referer headers. Load and touch calls catch NullPointerException from the framework
 * and report it instead of crashing. The view pauses when its window becomes GONE and resumes when
 * it becomes VISIBLE. Error paths cast the context to FlipboardActivity, so the view must live in
 * one.
 */
package flipboard.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import androidx.collection.ArrayMap;

import dk.CollectionUtils;
import dk.StringFormatter;
import dk.StringUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Cookie;
import flipboard.service.Account;
import flipboard.service.ConfigProvider;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipLogger;
import flipboard.util.FlipboardWebViewClient;

import app.startup.CrashReporter;
import app.startup.FlipboardUiUtils;

import app.feed.item.BaseItem;

import referrers.ReferrerBuilder;

import res.StringIds;

import okhttp3.HttpUrl;

import android.webkit.WebView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * WebView that sends Flipboard headers and cookies and guards against crashes in the framework.
 */
public class FLWebView extends WebView {
    private final static FlipLogger logger = FlipLogger.getLog("FLWebView");
    /**
     * URIs whose scheme is not in this list are offered to other apps in loadUrl before any load
     * in the view.
     */
    public final static List<String> supportedSchemes = CollectionUtils.listOf(new String[]{"javascript", "flipboard", "flipmag", "http", "https", "about", "mailto"});
    public final static List<String> externalSchemes = CollectionUtils.listOf(new String[]{"market", "android-app"});
    private final FlipboardManager flipboardService;
    public OnOverScrollListener overScrollListener;
    /**
     * When set, the Referer header is built from this item instead of from the URL being loaded.
     */
    public BaseItem referrer;
    private FlipboardWebViewClient webViewClient;
    /**
     * Set from the first pointer on ACTION_DOWN and zeroed on ACTION_UP.
     */
    private float touchStartRawY;
    private float touchStartScrollY;


    public FLWebView(final Context activity, final AttributeSet attrs) {
        super(activity, attrs);
        flipboardService = FlipboardManager.getInstance2();
        init();
    }

    private void init() {
        setWebChromeClient(new FlipboardWebChromeClient());

        final WebSettings settings = getSettings();
        if (ConfigProvider.getConfigSetting().getEnableWebViewJavascript()) {
            settings.setJavaScriptEnabled(true);
        }
        settings.setDomStorageEnabled(true);

        final String userAgent = FlipboardUiUtils.buildUserAgent(settings.getUserAgentString());

        settings.setUserAgentString(userAgent);
        settings.setNeedInitialFocus(false);
        logger.debug("init webview with user-agent: %s", settings.getUserAgentString());

        try {
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this, true);
            // Each cookie is written as "name=value" for its own domain, one setCookie call per
            // cookie across all accounts.
            for (final Account currentUser : flipboardService.getCurrentUser().accounts.values()) {
                final List<Cookie> cookies = currentUser.getCookies();
                if (cookies != null) {
                    for (final Cookie cookie : cookies) {
                        final String value = StringFormatter.format("%s=%s", cookie.getName(), cookie.getValue());
                        cookieManager.setCookie(cookie.getDomain(), value);
                    }
                }
            }
        } catch (final Exception e) {
            FlipLogger.main.errorThrowable(e);
            CrashReporter.reportThrowable(e, "Error with init");

            CustomToast.showToastOnActivity((FlipboardActivity) getContext(), getContext().getResources().getString(StringIds.webViewError));
            ((FlipboardActivity) getContext()).finish();
            return;
        }

        // Downloads are not handled in the view; the URL goes to an ACTION_VIEW intent, and if no
        // app can take it the error is only logged.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    logger.errorThrowable(e);
                }
            }
        });
    }


    private void loadDataSafely(final String baseUrl, final String data, final String mimeType, final String encoding, final String basePageLoadUrl, final boolean isRetry) {
        // Off the main thread the call is reposted through the public loadDataWithBaseURL, which
        // comes back here on the main thread, and this call returns at once.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            flipboardService.runOnMainThreadNow(new Runnable() {
                @Override
                public void run() {
                    loadDataWithBaseURL(baseUrl, data, mimeType, encoding, basePageLoadUrl);
                }
            });
            return;
        }
        try {
            // An NPE from the framework load is logged, reported and shown as a toast; the view is
            // left as it was.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, basePageLoadUrl);
        } catch (final NullPointerException e) {
            FlipLogger.main.errorThrowable(e);
            CrashReporter.reportThrowable(e, "Error with loadDataWithBaseURL");

            CustomToast.showToastOnActivity((FlipboardActivity) getContext(), getContext().getResources().getString(StringIds.webViewError));
        }
    }

    public FlipboardWebViewClient getFlWebViewClient() {
        return webViewClient;
    }

    public void setFlWebViewClient(final FlipboardWebViewClient webViewClient) {
        // Kept in a field as well, so getFlWebViewClient can return the typed client.
        super.setWebViewClient(webViewClient);
        this.webViewClient = webViewClient;
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String basePageLoadUrl) {
        loadDataSafely(baseUrl, data, mimeType, encoding, basePageLoadUrl, false);
    }

    @Override
    public void loadUrl(final String url) {
        final Uri parsed = Uri.parse(url);
        // A null scheme is also not in the list. If no app can handle the intent, the URL still
        // falls through and loads here.
        if (!supportedSchemes.contains(parsed.getScheme())) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, parsed);
            if (StringUtils.canHandleIntent(getContext(), intent)) {
                getContext().startActivity(intent);
                return;
            }
        }

        // The scheme check above runs before this thread check, so an external intent may start
        // from a background thread.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            flipboardService.runOnMainThreadNow(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
            return;
        }

        final Map<String, String> flipHeaders = new ArrayMap<>();
        // The value is the device type, app version and OS version joined by hyphens.
        flipHeaders.put("X-Flipboard-App", StringFormatter.format("%s-%s-%s", FlipboardManager.getInstance2().getDeviceType(), FlipboardManager.getInstance2().getVersionName(), FlipboardManager.getInstance2().getOsVersion()));
        // Sends the default locale as a BCP 47 tag, e.g. "en-US".
        flipHeaders.put("Accept-Language", Locale.getDefault().toLanguageTag());

        final HttpUrl parsedUrl = HttpUrl.parse(url);
        // Autoplay without a tap is allowed only when the URL's host is in the configured
        // allow-list; HttpUrl.parse gives null for non-http(s) URLs, so those always need a
        // gesture.
        getSettings().setMediaPlaybackRequiresUserGesture(!(parsedUrl != null && ConfigProvider.getConfigSetting().getDomainsToAllowAutoPlayInWebView().contains(parsedUrl.host())));

        try {
            // Built inside the try so an NPE from the referrer builder is caught like one from the
            // load.
            flipHeaders.put("Referer", referrer != null ? ReferrerBuilder.forItem(referrer) : ReferrerBuilder.forUrl(url));
            super.loadUrl(url, flipHeaders);
        } catch (final NullPointerException e) {
            logger.errorThrowable(e);
            CrashReporter.reportThrowable(e, "Error with loadUrl");

            CustomToast.showToastOnActivity((FlipboardActivity) getContext(), getContext().getResources().getString(StringIds.webViewError));
        }
        // Runs even after a caught failure.
        requestFocus();
    }

    @Override
    protected void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (overScrollListener != null) {
            overScrollListener.onOverScrolled2(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // getAction is compared unmasked, so only first-pointer down and up events match these
        // cases.
        if (ev.getActionIndex() == 0) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchStartRawY = ev.getRawY();
                    touchStartScrollY = getScrollY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    touchStartRawY = 0.0f;
                    touchStartScrollY = 0.0f;
                    break;
                }
            }
        }
        boolean super_success = true;
        try {
            // If the framework throws an NPE the default true is returned, so the event counts as
            // consumed.
            super_success = super.onTouchEvent(ev);
        } catch (final NullPointerException e) {
            FlipLogger.main.errorThrowable(e);
        }
        return super_success;
    }

    @Override
    public void stopLoading() {
        FlipboardUiUtils.checkUiThread("FLWebView:stopLoading");
        super.stopLoading();
    }

    @Override
    public void onWindowVisibilityChanged(final int hint) {
        super.onWindowVisibilityChanged(hint);
        // INVISIBLE matches neither branch and leaves the pause state unchanged.
        if (hint == View.GONE) {
            onPause();
            logger.debug("visibility GONE, pausing FLWebView");
        } else if (hint == View.VISIBLE) {
            onResume();
            logger.debug("visibility VISIBILE, resuming FLWebView");
        }
    }

    public void setTouchListener(final TouchListener touchListener) {
    }

    public interface OnOverScrollListener {
        void onOverScrolled2(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY);
    }

    public interface TouchListener {
    }
}
