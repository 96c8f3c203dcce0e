package `in`

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A URL as OkHttp's [HttpUrl] reads it: http or https with a host. [Parser.parse] answers null for
 * text that is not one, which is how the debug settings tell a typed base URL is usable.
 */
class ParsedUrl private constructor(val url: HttpUrl) {
    val host: String
        get() = url.host

    override fun toString(): String = url.toString()

    companion object Parser {
        @JvmStatic
        fun parse(url: String?): ParsedUrl? = url?.trim()?.toHttpUrlOrNull()?.let(::ParsedUrl)
    }
}
