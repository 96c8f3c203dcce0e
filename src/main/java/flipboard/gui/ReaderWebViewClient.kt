package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.messaging.MessageRelay
import flipboard.model.ReaderDocument
import json.toJson

class ReaderWebViewClient(private val context: Context) : WebViewClient() {
    companion object {
        /**
         * This relay is in the companion, so it is shared by every client instance. Subscribers
         * get links from all readers.
         */
        val urlEvents: MessageRelay<LinkUrl> = MessageRelay()
    }

    /**
     * Must be set before the page finishes loading, or onPageFinished throws
     * UninitializedPropertyAccessException.
     */
    lateinit var readerDocument: ReaderDocument

    // Hands the serialized document to the page's loader script.
    override fun onPageFinished(view: WebView, url: String) {
        val document = readerDocument.payload?.document.toJson()
        view.evaluateJavascript("loadDocument(${document})", null)
        super.onPageFinished(view, url)
    }

    // Every navigation is reported as an event instead of being loaded in the web view.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        urlEvents.send(LinkUrl(url))
        // Returning true cancels the web view's own navigation.
        return true
    }
}
