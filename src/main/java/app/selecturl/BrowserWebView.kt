package app.selecturl

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A WebView that loads [url] (again whenever it changes) and reports the view once made, each
 * finished page, and every address it moves to, links followed inside it included.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun BrowserWebView(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onPageFinished: (String) -> Unit,
    onUrlChanged: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView, startedUrl: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, startedUrl, favicon)
                        startedUrl?.let(onUrlChanged)
                    }

                    override fun doUpdateVisitedHistory(view: WebView, visitedUrl: String?, isReload: Boolean) {
                        super.doUpdateVisitedHistory(view, visitedUrl, isReload)
                        visitedUrl?.let(onUrlChanged)
                    }

                    override fun onPageFinished(view: WebView, finishedUrl: String?) {
                        super.onPageFinished(view, finishedUrl)
                        onPageFinished(finishedUrl ?: "")
                    }
                }
                onWebViewCreated(this)
            }
        },
        update = { webView ->
            // Only a new address is loaded; recomposition with the same one leaves the page alone.
            if (webView.tag != url) {
                webView.tag = url
                if (webView.url != url) webView.loadUrl(url)
            }
        }
    )
}
