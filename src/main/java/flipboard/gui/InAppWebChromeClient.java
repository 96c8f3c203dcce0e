/*
 * Changes how an in-app web view handles JavaScript dialogs and new windows. Alert, confirm and
 * prompt dialogs run only for URLs whose host passes isTrustedUrl; all others are cancelled and
 * recorded as a block usage event with the query string dropped. A new-window request is resolved
 * through the page's hit test. A link target goes straight to handleUrl; otherwise a throwaway
 * WebView is handed back to the page and its first navigation is forwarded to handleUrl. handleUrl
 * reads a remote config flag to choose between in-app routing and an external ACTION_VIEW intent.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.StringUtils;

import app.experiments.RemoteConfigFlags;

import flipboard.activities.BaseActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.ConfigProvider;
import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.usage.UsageEvent;

import res.DrawableIds;
import res.StringIds;

/**
 * WebChromeClient for the in-app web view: blocks JavaScript dialogs from untrusted hosts
 * and routes popup windows.
 */
public class InAppWebChromeClient extends WebChromeClient {
	protected InAppWebChromeClient(String url, FeedItem feedItem) {
		this.feedItem = feedItem;
		this.url = url;
	}

	private FeedItem feedItem;
	private String url;

	public InAppWebChromeClient() {
		this(null, null);
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		Bitmap poster = super.getDefaultVideoPoster();
		// Falls back to a bundled drawable when the platform supplies no poster bitmap.
		return (poster != null) ? poster : BitmapFactory.decodeResource(FlipboardManager.getInstance().getAppResources(), DrawableIds.default_video_poster);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// only errors seen by debug users are logged
		if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
			// Only ERROR-level messages are considered, and only for users listed as debug users
			// in the config. The base result is returned in every case.
			if (ConfigProvider.getConfigSetting().getDebugUsers().contains(FlipboardManager.getInstance().getCurrentUser().uid)) {
				FirebaseCrashlytics.getInstance().log(String.format("FLWebChromeClient - onConsoleMessage - %s", consoleMessage.message()));
			}
		}
		return super.onConsoleMessage(consoleMessage);
	}

	@Override
	public boolean onCreateWindow(final WebView webView, boolean isDialog, boolean isUserGesture,
								  final Message resultMsg) {
		boolean result = false;
		// For a link hit, getExtra holds the address of the element last touched in the requesting
		// page.
		final WebView.HitTestResult hitTestResult = webView.getHitTestResult();

		// A known target address is opened directly; otherwise a temporary WebView
		// captures the first navigation of the new window
		if (hitTestResult != null) {
			// Returning true tells the WebView that a window is being handled. A null hit test
			// returns false, so no window is created.
			result = true;

			String targetAddress = hitTestResult.getExtra();
			if (targetAddress != null) {
				handleUrl(targetAddress, webView.getContext(), webView);
			} else {
				// The page's new window loads only after the transport in resultMsg.obj receives a
				// WebView and sendToTarget is called. This temporary view shows nothing; on its
				// first navigation it forwards the URL against the original web view and is
				// destroyed.
				final WebView tempWebView = new WebView(webView.getContext());

				tempWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						openUrlFromWebView(InAppWebChromeClient.this, url, webView.getContext(), webView);

						// the temporary web view is no longer needed
						view.destroy();
						return true;
					}
				});

				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(tempWebView);
				resultMsg.sendToTarget();
			}
		}
		return result;
	}

	static void openUrlFromWebView(InAppWebChromeClient thiz, String targUrl, Context context, WebView webView) {
		thiz.handleUrl(targUrl, context, webView);
	}

	private static boolean isTrustedUrl(String url) {
		if (url == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		// Matches the exact domain, or any subdomain through the leading dot. A URL with no host,
		// such as about:blank, fails the check.
		return host != null && (host.equals("newsapp.example") || host.endsWith(".newsapp.example"));
	}

	private static void logBlockedNavigation(String url, String source) {
		if (url != null) {
			// drop query parameters
			String[] components = url.split("\\?");
			url = components[0];
		}
		UsageEvent event = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
		event.set(UsageEvent.CommonEventData.url, url);
		event.set(UsageEvent.CommonEventData.display_style, source);
		event.submit();
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// dialogs are only shown for trusted hosts; others are logged and cancelled
		if (isTrustedUrl(url)) {
			return super.onJsAlert(view, url, message, result);
		} else {
			logBlockedNavigation(url, "alert");
			// cancel() resolves the pending JavaScript call, and returning true tells the WebView
			// the dialog was handled. No dialog appears, and the script continues as if the dialog
			// were dismissed.
			result.cancel();
			return true;
		}
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		if (isTrustedUrl(url)) {
			return super.onJsConfirm(view, url, message, result);
		} else {
			logBlockedNavigation(url, "confirm");
			result.cancel();
			return true;
		}
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		if (isTrustedUrl(url)) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		} else {
			logBlockedNavigation(url, "prompt");
			result.cancel();
			return true;
		}
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		super.onShowCustomView(view, callback);
		// The callback is told the custom view is hidden as soon as it is offered, so the page
		// leaves custom view mode at once.
		callback.onCustomViewHidden();
	}

	private void handleUrl(String url, Context windowCreationContext, WebView webView) {
		// With the flag on, a mailto link goes to an email app when one resolves ACTION_SENDTO;
		// otherwise a toast says none was found. Other URLs go to FlipboardUrlHandler and load in
		// the original web view if it declines them. With the flag off, every URL is sent to an
		// ACTION_VIEW intent.
		if (RemoteConfigFlags.isOpenPopupInOriginalWebView()) {
			// mailto links are sent to an email app
			if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(url));
				if (StringUtils.canHandleIntent(windowCreationContext, intent)) {
					windowCreationContext.startActivity(intent);
				} else {
					// This cast requires the context to be a FlipboardActivity.
					CustomToast.showToastOnActivity((FlipboardActivity) windowCreationContext,
							windowCreationContext.getString(StringIds.no_email_app_found));
				}
			} else {
				if (!FlipboardUrlHandler.handleUrl(windowCreationContext, Uri.parse(url), "articleDetailView", null)) {
					webView.loadUrl(url);
				}
			}
		} else  {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			windowCreationContext.startActivity(i);
		}
	}
}
