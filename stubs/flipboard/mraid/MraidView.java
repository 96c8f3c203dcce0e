package flipboard.mraid;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Collection;
import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for Flipboard's MRAID view library (not served here): the ad's script is put into a
 * plain web view and the loaded callback runs; no MRAID bridge is injected, so the ad never asks
 * to expand, close, open a browser, call, text or play a video.
 */
public class MraidView extends FrameLayout {

    public enum Feature { TEL, SMS, CALENDAR, STORE_PICTURE, INLINE_VIDEO }

    private final WebView webView;
    private Function1<? super String, String> userAgentFormatter;
    private Collection<Feature> supportedFeatures = Collections.emptyList();
    private Function1<? super String, Unit> mraidNativeFeatureOpenBrowser;
    private Function1<? super String, Unit> mraidNativeFeatureCallTel;
    private Function1<? super String, Unit> mraidNativeFeatureSendSms;
    private Function1<? super String, Unit> mraidNativeFeaturePlayVideo;
    private Function0<Unit> mraidViewLoaded;
    private Function0<Unit> mraidViewExpanded;
    private Function0<Unit> mraidViewClosed;

    public MraidView(Context context) {
        this(context, null);
    }

    public MraidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return webView;
    }

    public Function1<? super String, String> getUserAgentFormatter() {
        return userAgentFormatter;
    }

    public void setUserAgentFormatter(Function1<? super String, String> formatter) {
        userAgentFormatter = formatter;
        if (formatter != null) {
            webView.getSettings().setUserAgentString(formatter.invoke(webView.getSettings().getUserAgentString()));
        }
    }

    public Collection<Feature> getSupportedFeatures() {
        return supportedFeatures;
    }

    public void setSupportedFeatures(Collection<Feature> features) {
        supportedFeatures = features;
    }

    public Function1<? super String, Unit> getMraidNativeFeatureOpenBrowser() {
        return mraidNativeFeatureOpenBrowser;
    }

    public void setMraidNativeFeatureOpenBrowser(Function1<? super String, Unit> callback) {
        mraidNativeFeatureOpenBrowser = callback;
    }

    public Function1<? super String, Unit> getMraidNativeFeatureCallTel() {
        return mraidNativeFeatureCallTel;
    }

    public void setMraidNativeFeatureCallTel(Function1<? super String, Unit> callback) {
        mraidNativeFeatureCallTel = callback;
    }

    public Function1<? super String, Unit> getMraidNativeFeatureSendSms() {
        return mraidNativeFeatureSendSms;
    }

    public void setMraidNativeFeatureSendSms(Function1<? super String, Unit> callback) {
        mraidNativeFeatureSendSms = callback;
    }

    public Function1<? super String, Unit> getMraidNativeFeaturePlayVideo() {
        return mraidNativeFeaturePlayVideo;
    }

    public void setMraidNativeFeaturePlayVideo(Function1<? super String, Unit> callback) {
        mraidNativeFeaturePlayVideo = callback;
    }

    public Function0<Unit> getMraidViewLoaded() {
        return mraidViewLoaded;
    }

    public void setMraidViewLoaded(Function0<Unit> callback) {
        mraidViewLoaded = callback;
    }

    public Function0<Unit> getMraidViewExpanded() {
        return mraidViewExpanded;
    }

    public void setMraidViewExpanded(Function0<Unit> callback) {
        mraidViewExpanded = callback;
    }

    public Function0<Unit> getMraidViewClosed() {
        return mraidViewClosed;
    }

    public void setMraidViewClosed(Function0<Unit> callback) {
        mraidViewClosed = callback;
    }

    /** Shows the ad's script; the loaded callback runs at once. */
    public void loadContent(String script, boolean openMeasurementPreembedded) {
        webView.loadDataWithBaseURL(null, "<html><body style=\"margin:0\">" + script + "</body></html>", "text/html", "utf-8", null);
        if (mraidViewLoaded != null) {
            mraidViewLoaded.invoke();
        }
    }

    public void loadScript(String script, boolean openMeasurementPreembedded) {
        loadContent(script, openMeasurementPreembedded);
    }

    public void pause() {
        webView.onPause();
    }

    public void close() {
        if (mraidViewClosed != null) {
            mraidViewClosed.invoke();
        }
    }

    public void goBack() {
        close();
    }

    public void destroy() {
        webView.destroy();
    }
}
