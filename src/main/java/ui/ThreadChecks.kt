package ui

import app.startup.FlipboardUiUtils

/** Throws when not called on the main thread; [where] names the caller. */
fun checkUiThread(where: String) = FlipboardUiUtils.checkUiThread(where)
