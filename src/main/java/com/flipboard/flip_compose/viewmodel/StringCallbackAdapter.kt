package com.flipboard.flip_compose.viewmodel

/** Forwards the given text to the wrapped callback. */
private class StringCallbackAdapter(
    private val callback: (String) -> Unit
) {
    /**
     * Passes the text through unchanged, with no filtering or empty-string handling.
     */
    fun invokeCallback(text: String) {
        callback(text)
    }
}
