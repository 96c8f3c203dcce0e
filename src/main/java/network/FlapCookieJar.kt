package network

import okhttp3.Cookie as m_2
import okhttp3.CookieJar as n_2
import okhttp3.HttpUrl as v_2

/**
 * Both API hosts share one list, so cookies saved from either host are sent to both.
 */
class FlapCookieJar : n_2 {

    private var cookies: List<m_2> = emptyList()

    private fun v_2.isApiHost() = this.host == "prod.api.example" || this.host == "staging.api.example"

    override fun saveFromResponse(url: v_2, cookies: List<m_2>) {
        if (url.isApiHost()) {
            // Each save replaces the whole list instead of merging with it.
            this.cookies = cookies
        }
    }

    override fun loadForRequest(url: v_2): List<m_2> {
        if (url.isApiHost()) {
            return this.cookies
        }
        // Other hosts never receive or store cookies.
        return emptyList()
    }

}
