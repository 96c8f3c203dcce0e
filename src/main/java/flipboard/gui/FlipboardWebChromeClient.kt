package flipboard.gui

/** The app's WebChromeClient: [InAppWebChromeClient] with no page item. */
open class FlipboardWebChromeClient : InAppWebChromeClient()
