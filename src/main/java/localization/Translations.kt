package localization

import flipboard.service.FlipboardManager

/** Texts the server translates. */
object Translations {
    /** The server's text for [key] in the current language, or [key] while there is none. */
    @JvmStatic
    fun translate(key: String): String = FlipboardManager.instance.translateString(key) ?: key
}
