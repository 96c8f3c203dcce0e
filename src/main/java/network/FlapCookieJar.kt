/*
 * Keeps cookies only for the two API hosts, and both hosts share a single list. Each response from
 * either host replaces the whole stored list, and any other host gets no cookies.
 */
package network

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class FlapCookieJar : CookieJar {

    private var cookies: List<Cookie> = emptyList()

    private fun HttpUrl.isApiHost() = this.host == "prod.api.example" || this.host == "staging.api.example"

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (url.isApiHost()) {
            this.cookies = cookies
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (url.isApiHost()) {
            return this.cookies
        }
        return emptyList()
    }

}
