package flipboard.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.service.FlipboardManager;
import flipboard.service.UserSession;

/**
 * Signs the user in to a service ("service" extra, on the instance of the "service_host" extra
 * when one is given) on the flap login page in a web view. When the
 * page redirects to the callback, the user's services are read again and the activity finishes
 * with RESULT_OK.
 */
public class ServiceLoginActivity extends FlipboardActivity {
    private static final String CALLBACK = "flipboard://serviceLogin";

    @Override
    public String getScreenName() {
        return "service_login";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String service = getIntent().getStringExtra("service");
        if (service == null) {
            finish();
            return;
        }
        final UserSession user = FlipboardManager.getInstance2().getCurrentUser();
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url != null && url.startsWith(CALLBACK)) {
                    view.stopLoading();
                    user.refreshUserInfo(null);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(FlipboardManager.getInstance2().getFlapClient().getLoginServiceUrl(user, service, getIntent().getStringExtra("service_host")));
    }
}
