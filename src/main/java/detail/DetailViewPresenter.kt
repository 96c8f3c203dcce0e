package detail

import android.webkit.WebView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionItemActivity
import flipboard.gui.FLWebView
import flipboard.gui.FlipboardWebChromeClient
import flipboard.gui.ReaderDialogFragment
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.util.FlipboardWebViewClient
import json.JsonUtil

/**
 * Shows an item (or a bare url) in the detail activity's web view: sets the page client, which
 * reports page events to [pageListener], and reports the load progress to the [Listener].
 */
class DetailViewPresenter(
    private val activity: FlipboardActivity,
    private val webView: FLWebView,
    private val item: FeedItem?,
    pageListener: FlipboardWebViewClient.PageListener
) {
    /** Told the page's load progress (0-100); reset when a new load starts. */
    interface Listener {
        fun onProgressReset()
        fun onProgressChanged(progress: Int)
    }

    private var listener: Listener? = null
    private val client = FlipboardWebViewClient(activity, "detail", item)

    /** Shows a url with no item behind it; the caller [load]s it. */
    constructor(activity: FlipboardActivity, webView: FLWebView, pageListener: FlipboardWebViewClient.PageListener) :
            this(activity, webView, null, pageListener)

    init {
        client.setListener(pageListener)
        webView.flWebViewClient = client
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = object : FlipboardWebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                listener?.onProgressChanged(newProgress)
            }
        }
        item?.sourceURL?.let { load(it) }
    }

    fun load(url: String) {
        listener?.onProgressReset()
        webView.loadUrl(url)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun webView(): FLWebView = webView

    fun webViewClient(): FlipboardWebViewClient = client

    /** The url of the page on screen, which may differ from the item's after in-page navigation. */
    fun currentUrl(): String? = webView.url

    /** Goes one page back in the web view when it can; false when there is no page to go back to. */
    fun canGoBack(): Boolean {
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    /** Shows the page's title and main text (its article element, else its body) in the reader sheet. */
    fun enableReaderMode() {
        webView.evaluateJavascript(READ_PAGE_SCRIPT) { result ->
            val json = JsonUtil.fromJson(result, String::class.java) ?: return@evaluateJavascript
            @Suppress("UNCHECKED_CAST")
            val document = JsonUtil.gson().fromJson(json, Map::class.java) as Map<String, Any?>
            val sectionId = (activity as? SectionItemActivity)?.section?.remoteId ?: item?.sectionID
            ReaderDialogFragment.newInstance(ReaderDocument(ReaderDocument.Payload(document)), READER_HTML,
                    item?.id.orEmpty(), sectionId.orEmpty(), true, item?.partnerID)
                    .show(activity.supportFragmentManager, "reader")
        }
    }

    companion object {
        private const val READ_PAGE_SCRIPT = "(function(){var a=document.querySelector('article')||document.body;" +
                "return JSON.stringify({title:document.title,content:a?a.innerHTML:''});})()"

        /** The reader page: ReaderWebViewClient hands it the document through loadDocument. */
        private const val READER_HTML = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>" +
                "<body><h1 id=\"title\"></h1><div id=\"content\"></div><script>function loadDocument(d){" +
                "document.getElementById('title').textContent=d.title||'';" +
                "document.getElementById('content').innerHTML=d.content||'';}</script></body></html>"
    }
}
