/*
 * Shows a web view where the user types a URL or search terms, then posts the page being shown,
 * plus a caption, to the magazine named by the remoteId extra. Pressing Enter in the URL field
 * calls loadUrlOrSearch. That loads the page, fades in the caption panel and enables sending. The
 * web clients report progress, and when a page finishes they write its final URL back into the
 * field. The send button passes the web view's current URL and the caption to SocialActions.
 */
package flipboard.activities;

import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.FlipboardWebChromeClient;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipboardWebViewClient;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;
import resources.R;
import dk.StringUtils;

import java.util.regex.Matcher;

public class FlipComposeUrlPickerActivity extends FlipboardActivity {
    FLWebView webView;

    ProgressBar progressBar;
    private FLEditText messageField;

    FLEditText urlField;
    private FLTextView sendButton;
    LinearLayout suggestionPanel;
    private Magazine magazine;

    private void enableConfirm() {
        sendButton.setEnabled(true);
        sendButton.setBackgroundResource(R.drawable.content_drawer_back_bg);
        sendButton.setTextColor(ContextCompat.getColor(this, R.color.white_primary));
    }

    private void setupWebView() {
        WebSettings settings = this.webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);
        this.webView.setWebChromeClient(new FlipboardWebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // The bar is shown on every progress report and hidden only by onPageFinished; the
                // reported progress, 0 to 100, is multiplied by 100 before it is set.
                if (FlipComposeUrlPickerActivity.this.progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress * 100);
            }
        });
        this.webView.setWebViewClient(new FlipboardWebViewClient(this, null, null) {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                FlipComposeUrlPickerActivity.this.progressBar.setVisibility(View.INVISIBLE);
                if (FlipComposeUrlPickerActivity.this.suggestionPanel.getVisibility() != View.VISIBLE) {
                    FlipComposeUrlPickerActivity.this.showSuggestionPanel();
                }
                // The field is overwritten with the URL the page ended on, which after redirects
                // can differ from what was typed.
                FlipComposeUrlPickerActivity.this.urlField.setText(FlipComposeUrlPickerActivity.this.webView.getUrl());
            }
        });
    }

    void loadUrlOrSearch(String url) {
        Matcher matcher = Patterns.WEB_URL.matcher(url);
        if (matcher.find() && matcher.group().equals(url)) {
            if (!url.contains("://")) {
                url = "http://" + url;
            }
        } else {
            url = new okhttp3.HttpUrl.Builder().scheme("https").host("www.google.com").addPathSegment("search").addQueryParameter("q", url).build().toString();
        }
        this.webView.setVisibility(View.VISIBLE);
        this.webView.loadUrl(url);
        this.progressBar.setVisibility(View.VISIBLE);
        this.urlField.setText(url);

        // Fades the caption panel in again on every load and enables sending.
        this.showSuggestionPanel();
        this.enableConfirm();
    }

    public void submitUrl() {
        String caption = messageField.getText().toString();
        // Posts whatever page the web view shows at tap time, not the text currently in the URL
        // field.
        SocialActions.sendToMagazine(this, this.magazine, this.webView.getUrl(), caption);
    }

    void showSuggestionPanel() {
        // Alpha is zeroed before the panel is made visible, so it fades in from transparent even
        // when it was already showing.
        suggestionPanel.setAlpha(0.0f);
        suggestionPanel.setVisibility(View.VISIBLE);
        ViewCompat.animate(suggestionPanel)
                .alpha(1.0f).setDuration(100L)
                .setStartDelay(300L)
                .setInterpolator(new DecelerateInterpolator()).withLayer().start();
    }

    @Override
    public String getScreenName() {
        return "flip_compose_web_view";
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_flip_compose_url_picker);

        urlField = this.findViewById(R.id.url);
        FLToolbar toolbar = this.findViewById(R.id.toolbar);
        webView = this.findViewById(R.id.web_view);
        progressBar = this.findViewById(R.id.progressbar);

        sendButton = this.findViewById(R.id.flip_send_url);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitUrl();
            }
        });

        suggestionPanel = this.findViewById(R.id.flip_compose_url_panel);
        messageField = this.findViewById(R.id.flip_compose_url_caption);
        ImageView avatarView = this.findViewById(R.id.avatar);
        TriangleView triangleView = this.findViewById(R.id.suggestion_triangle);

        this.setToolbar(toolbar);
        String magazineRemoteId = this.getIntent().getStringExtra("remoteId");
        // Looked up from the user's local magazines only, with no community fetch as in the
        // compose screen.
        this.magazine = FlipboardManager.getInstance2().getCurrentUser().findMagazineByRemoteId(magazineRemoteId);
        this.setupWebView();

        triangleView.setPaintColor(ContextCompat.getColor(this, R.color.grey_primary));

        Account account = FlipboardManager.getInstance2().getCurrentUser().findAccount("flipboard");
        if (account != null) {
            // set the avatar here
            ImageLoader.createRequestFactory(this).circleCrop().fromUrl(account.getProfileImageUrl())
                    .placeholderResId(R.drawable.avatar_default)
                    .into(avatarView);
        }

        urlField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up so the field does not act on it,
                // but a non-empty URL loads only on key down, once per press.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String url = urlField.getText().toString();
                    if (url.length() != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                        loadUrlOrSearch(url);
                        StringUtils.hideKeyboard(FlipComposeUrlPickerActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }
}
