package util

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.zip.DeflaterOutputStream

/**
 * URL and text encoding helpers (also imported as extensions/dk/common HtmlUtils).
 */
object HtmlUtils {
    /**
     * Form-encodes [value] as UTF-8 (spaces become "+").
     */
    @JvmStatic
    fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Compresses [bytes] in the zlib format that "Content-Encoding: deflate" names.
     */
    @JvmStatic
    fun deflate(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        DeflaterOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    /** [value] URL-decoded (UTF-8); null stays null. */
    fun decode(value: String?): String? = value?.let { java.net.URLDecoder.decode(it, "UTF-8") }

    /**
     * The host of [url] ("www.example.com" for "https://www.example.com/a"), or null when it has none.
     */
    @JvmStatic
    fun extractHost(url: String?): String? =
        url?.let { runCatching { java.net.URI(it.trim()).host }.getOrNull() }

    /**
     * The host of [url] as shown to people: without a leading "www." ("example.com").
     */
    @JvmStatic
    fun getDisplayHost(url: String?): String? = extractHost(url)?.removePrefix("www.")

    /** The mime type named by [file]'s extension ("text/plain" for "notes.txt"), or null when unknown. */
    @JvmStatic
    fun getMimeType(file: java.io.File): String? =
        android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
}
