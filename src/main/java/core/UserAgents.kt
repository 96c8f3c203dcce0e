package core

import flipboard.service.FlipboardManager

/**
 * The app's user agent for outgoing requests: the platform's (web view) user agent with the app
 * named after it, e.g. "Mozilla/5.0 (Linux; Android 14; Pixel 8) ... Flipboard/4.3.18".
 */
fun formatFlipboardAndroidUserAgent(defaultUserAgent: String): String =
    "$defaultUserAgent Flipboard/${FlipboardManager.instance.versionName}"
